/*
 * Base for fragments that inflate a subclass layout, get their presenter from a loader and may
 * install a toolbar. After the view exists, onViewCreated starts the loader, sets up any toolbar
 * in the fragment's view, then calls onViewReady. The presenter is attached to this fragment as
 * soon as the loader delivers it. It is detached only when the loader resets, not on pause.
 */
package net.ralnevo.iptv2.ui.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.mvp.MvpView
import net.ralnevo.iptv2.mvp.presenter.Presenter
import net.ralnevo.iptv2.mvp.presenter.PresenterFactory
import net.ralnevo.iptv2.mvp.presenter.PresenterLoader

abstract class BaseFragment<P : Presenter<in V>, V : MvpView> : Fragment(),
        LoaderManager.LoaderCallbacks<P>, ContextMvpView {

    protected var presenter: P? = null
    /**
     * Id within the fragment's own LoaderManager. It is separate from the activity loader that
     * uses 0x01.
     */
    val PRESENTER_LOADER_ID = 0x02

    // just inflate the layout of the subclass
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(),container,false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // restore the presenter
        loaderManager.initLoader(PRESENTER_LOADER_ID, Bundle(), this)

        // Requires an AppCompatActivity host whenever the layout has a toolbar, since the cast
        // below would otherwise throw.
        if (requireView().findViewById<Toolbar>(R.id.vToolbar) != null) {
            (activity as AppCompatActivity).run {
                setSupportActionBar(requireView().findViewById(R.id.vToolbar))
                supportActionBar?.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled)
            }
        }
        onViewReady(savedInstanceState)
    }



    // Loader Callbacks
    override fun onLoadFinished(loader: Loader<P>, presenter: P) {
        this.presenter = presenter
        // Unchecked cast, so the subclass must implement V. Redelivery after recreation attaches
        // the new fragment instance again.
        this.presenter?.attachView(this as V)
    }

    override fun onLoaderReset(loader: Loader<P>) {
        presenter?.detachView()
        presenter = null
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<P> {
        return PresenterLoader(requireContext(), getPresenterFactory())
    }


    abstract fun onViewReady(savedInstanceState: Bundle?)

    override fun <A : Activity> openActivity(clazz: Class<A>) {
        activity?.startActivity(Intent(context, clazz))
    }

    override fun showWarningDialog(title: String, msg: String) {
        throw UnsupportedOperationException("not implemented")
    }
    abstract fun getLayoutId() : Int
    abstract fun getPresenterFactory(): PresenterFactory<P>
    /**
     * Subclasses return true to show the toolbar's up arrow.
     */
    open val isHomeAsUpEnabled : Boolean
        get() = false
}
