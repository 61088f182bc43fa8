// Stand-in for a renamed camera-availability fetcher of package A0 (its executor in b).
package A0

class b_2(@JvmField val b: Any)
