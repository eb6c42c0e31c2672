package net.ralnevo.iptv2.ui.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.mvp.presenter.Presenter
import net.ralnevo.iptv2.mvp.presenter.PresenterFactory
import net.ralnevo.iptv2.mvp.presenter.PresenterLoader

/**
 * A base activity that implements LoaderCallbacks for creating a Loader
 * holding a presenter and notifying it of Lifecycle events.
 * Subclasses override [presenterFactory] for creating
 * a presenter instance in the Lifecycle of a LoaderManager.
 * <br>
 * It also handles creation of the toolbar(if present).
 *
 */
abstract class BaseActivity<P : Presenter<in V>, V : ContextMvpView> : AppCompatActivity(),
        LoaderManager.LoaderCallbacks<P>, ContextMvpView
{
    // Null until onLoadFinished delivers it and again after onLoaderReset, so every use needs a
    // safe call.
    protected var presenter: P? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // layoutId is read here, so subclasses must not make it depend on state set later in
        // onCreate.
        setContentView(layoutId)

        // use the activity's LoaderManager so the presenter loader
        // survives config changes
        LoaderManager.getInstance(this)
            .initLoader(PRESENTER_LOADER_ID, Bundle(), this)

        // Runs after setContentView so subclasses can look up views; the toolbar is set up only
        // afterwards.
        onViewReady(savedInstanceState)
        if(findViewById<Toolbar>(R.id.vToolbar) != null)
        {
            setSupportActionBar(findViewById(R.id.vToolbar))
        }
    }

    protected override fun onResume()
    {
        super.onResume()
        // The unchecked cast requires every subclass to also implement V.
        presenter?.attachView(this as V)
    }

    protected override fun onPause()
    {
        // Detach before super.onPause so the presenter stops reaching the view while it is paused.
        presenter?.detachView()
        super.onPause()
    }

    abstract fun onViewReady(savedInstanceState: Bundle?)


    // The only loader this activity creates uses this id.
    val PRESENTER_LOADER_ID = 0x01

    // Loader Callbacks
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<P>
    {
        return PresenterLoader(context, presenterFactory)
    }

    override fun onLoadFinished(loader: Loader<P>, presenter: P)
    {
        this.presenter = presenter
    }

    override fun onLoaderReset(loader: Loader<P>)
    {
        // The loader is gone, so the view link and the presenter reference are dropped together.
        presenter?.detachView()
        presenter = null
    }

    override fun <A : Activity> openActivity(clazz: Class<A>)
    {
        startActivity(Intent(this, clazz))
    }

    override fun showWarningDialog(title: String, msg: String)
    {
    }
    open val isLoginRequired : Boolean
        get() = true

    val context : Context
        get() = this

    abstract val layoutId : Int
    abstract val presenterFactory: PresenterFactory<P>
}
