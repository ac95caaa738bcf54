package com.obvalin.structure

/**
 * A list that tells its listener after every change made through add, set, remove or clear, so
 * that a screen drawn from it can redraw itself. Gson reads and writes it like any other list;
 * the listener is not part of its data.
 */
class ResponsiveList<T> : ArrayList<T>() {

    interface Listener {
        /**
         * [updated] is true after elements were added or replaced, false after some were removed.
         */
        fun onUpdate(updated: Boolean)
    }

    @Transient
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun add(element: T): Boolean {
        val added = super.add(element)
        notifyListener(true)
        return added
    }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        notifyListener(true)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        val added = super.addAll(elements)
        if (added) notifyListener(true)
        return added
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        val added = super.addAll(index, elements)
        if (added) notifyListener(true)
        return added
    }

    override fun set(index: Int, element: T): T {
        val previous = super.set(index, element)
        notifyListener(true)
        return previous
    }

    override fun removeAt(index: Int): T {
        val removed = super.removeAt(index)
        notifyListener(false)
        return removed
    }

    override fun remove(element: T): Boolean {
        val removed = super.remove(element)
        if (removed) notifyListener(false)
        return removed
    }

    override fun clear() {
        val hadElements = isNotEmpty()
        super.clear()
        if (hadElements) notifyListener(false)
    }

    private fun notifyListener(updated: Boolean) {
        listener?.onUpdate(updated)
    }
}
