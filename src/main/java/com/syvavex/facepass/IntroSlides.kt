/*
 * Intro pages as fragments: IntroSlide inflates whatever layout resource it is built with, and
 * intro1 to intro3 each fix one layout, so they need no arguments of their own.
 */
package com.syvavex.facepass

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** An intro slide that shows its own layout. */
open class IntroSlide(private val layout: Int) : Fragment() {
    /**
     * attachToRoot is false because the fragment machinery adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(layout, container, false)
}

class intro1 : IntroSlide(R.layout.intro1)

class intro2 : IntroSlide(R.layout.intro2)

class intro3 : IntroSlide(R.layout.intro3)
