/*
 * A RecyclerView adapter base whose rows must be BaseViewHolder subclasses.
 */
package com.zalredex.christianlove.base

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<VH : BaseViewHolder> : RecyclerView.Adapter<VH>()
