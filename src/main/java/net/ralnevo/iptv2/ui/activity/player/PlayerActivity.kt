/*
 * Hosts PlayerFragment full screen, with the system bars hidden and the display kept on while it
 * shows. The fragment receives the launching intent's extras. A launch without EXTRA_CHANNEL shows
 * a message and closes right away, so the player never starts without that key.
 */
package net.ralnevo.iptv2.ui.activity.player

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import net.ralnevo.iptv2.R
import net.ralnevo.iptv2.ui.fragment.player.PlayerFragment

class PlayerActivity : AppCompatActivity() {

    companion object {
        /**
         * Only the presence of this key is checked here. What its value holds is left to the
         * fragment.
         */
        val EXTRA_CHANNEL = "channel"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // hide system ui for full screen
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // All intent extras become the fragment's arguments, not only the channel entry. A
        // recreated activity keeps its restored fragment.
        if (intent.hasExtra(EXTRA_CHANNEL)) {
            if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                    .replace(R.id.vFragmentFrame, PlayerFragment().apply { arguments = intent.extras })
                    .commit()
        }
        else
        {
            // The long toast outlives the activity, so the user still sees why playback did not
            // start after finish closes the screen.
            Toast.makeText(this, R.string.player_unknown_channel, Toast.LENGTH_LONG).show()
            finish()
        }
    }

}
