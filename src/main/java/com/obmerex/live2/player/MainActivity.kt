package com.obmerex.live2.player

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.obmerex.live2.R

/**
 * TV home: hosts MainFragment over the background image.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_browse_fragment, MainFragment())
                .commitNow()
        }
    }
}
