/*
 * Shows the messages layout and configures the toolbar inherited from ParentActivity. No other
 * logic runs here.
 */
package com.bralenix.aloha.controleurs

import android.os.Bundle

import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity

class Messages : ParentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        configToolbar()
    }
}
