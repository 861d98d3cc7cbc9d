package binding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/** A fragment binding's inflate(inflater, parent, attachToParent), as BaseVBFragment takes it. */
interface FragmentBindingInflater : (LayoutInflater, ViewGroup?, Boolean) -> ViewBinding
