/*
 * Shows the image string from the launching intent above a caption field, and returns that image
 * with the trimmed caption as a RESULT_OK result when send is pressed. When the intent marks the
 * caption as required, the send button starts hidden. The activity, acting as its own TextWatcher,
 * then shows the button only while the caption holds non-blank text. Back finishes without setting
 * any result.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.obvalin.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

class EditImageActivity : BaseActivity(), View.OnClickListener, TextWatcher {
    private val iBack: Int = R.id.llBack
    private lateinit var etCaptions: EditText
    private val iSend: Int = com.obvalin.R.id.fabSend
    private lateinit var fabSend: FloatingActionButton

    private var image: String? = null
    private var isCaptionMandatory: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are read through !!, so a launch with no extras at all throws. A missing
        // "required" key reads as false, which leaves the caption optional.
        image = intent.extras!!.getString("image")
        isCaptionMandatory = intent.extras!!.getBoolean("required")
        setContentView(com.obvalin.R.layout.activity_edit_image)
        val ivImage = findViewById<ImageView>(com.obvalin.R.id.ivImage)
        etCaptions = findViewById(com.obvalin.R.id.etCaptions)
        etCaptions.hint = Restring.getString(this, com.obvalin.R.string.add_a_caption)
        val llBack = findViewById<LinearLayout>(iBack)
        fabSend = findViewById(iSend)
        PicassoUtils.loadRoundedImage(image, ivImage)
        // The watcher is added only in mandatory mode, so in optional mode send stays visible
        // whatever is typed.
        if (isCaptionMandatory) {
            fabSend.hide()
            etCaptions.addTextChangedListener(this)
        }
        Utils.setOnClickListener(this, llBack, fabSend)
    }

    override fun onClick(view: View) {
        when (view.id) {
            iBack ->
                finish()

            iSend -> {
                val intent = Intent()
                val data = Bundle()
                data.putString("image", image)
                // The trim drops every leading and trailing char at or below a space, so "  hi \n"
                // is returned as "hi".
                data.putString("captions", etCaptions.text.toString().trim { it <= ' ' })
                intent.putExtras(data)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Uses the same trim as the send path, so whitespace-only text keeps send hidden.
     */
    override fun afterTextChanged(editable: Editable) {
        if (editable.toString().trim { it <= ' ' }.isEmpty())
            fabSend.hide()
        else
            fabSend.show()
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

    }

}
