/*
 * Binds countdown beans into rows for the base RecyclerView adapter, which creates each row's
 * binding through createBinding and fills it through bindItem.
 */
package com.fenritia.cloudsleep.counterdown

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.tellalor.base.BaseRecyclerViewAdapter
import com.fenritia.cloudsleep.databinding.ItemCounterDownBinding
import com.fenritia.cloudsleep.models.CounterDownBean

class CounterDownAdapter(context: Context)  :BaseRecyclerViewAdapter<ItemCounterDownBinding, CounterDownBean>(context){


    override fun bindItem(
        binding: ItemCounterDownBinding,
        item: CounterDownBean,
        position: Int
    ) {
        // A row shows only the bean's timeDes text.
        binding.counterText.text=item.timeDes
    }


    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun createBinding(parent: ViewGroup): ViewBinding = ItemCounterDownBinding.inflate(LayoutInflater.from(parent.context),parent,false)
}
