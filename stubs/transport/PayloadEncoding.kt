// Stand-in for a library's payload encoding, renamed; CursorGrouper names it. No job reaches it.
package transport

class PayloadEncoding(val name: String)
