// Stand-in for a library's registered component entry, renamed; CursorGrouper names it. No job
// reaches it.
package app.db

class RegisteredEntry(@JvmField val key: Any?, @JvmField val value: Any?)
