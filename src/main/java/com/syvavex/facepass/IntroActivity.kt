/*
 * Runs a three-slide onboarding flow on the AppIntro library and recolors its bottom bar,
 * indicator dots and button text for each slide. Skip and Done both store "isIntroFinished" as
 * true in the private "APPDATA" preferences and then open MainCameraActivity, so the flag is set
 * whichever way the user leaves.
 */
package com.syvavex.facepass

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment

import com.github.paolorotolo.appintro.AppIntro

class IntroActivity : AppIntro() {

    var green = Color.rgb(114,229,170)
    var blue = Color.rgb(65,152,178)
    var white = Color.WHITE

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        addSlide(intro1())
        addSlide(intro2())
        addSlide(intro3())
        setBarColor(white)
        setSeparatorColor(Color.TRANSPARENT)
        setIndicatorColor(green,blue)
        setTextColors(green)
    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        // commit() writes synchronously, so the flag is saved before the camera screen starts.
        getSharedPreferences("APPDATA", Context.MODE_PRIVATE).edit().putBoolean("isIntroFinished", true).commit()
        startActivity(Intent(this,MainCameraActivity::class.java))
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        getSharedPreferences("APPDATA", Context.MODE_PRIVATE).edit().putBoolean("isIntroFinished", true).commit()
        startActivity(Intent(this,MainCameraActivity::class.java))
    }

    override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
        setColorSkipButton(white)
        // Slide one keeps the white bar with green text that init sets, and slide two gets a green
        // bar with white text. Any other slide, which here can only be intro3, gets a blue bar.
        when(newFragment){
            is intro2 -> {
                setBarColor(green)
                setTextColors(white)
                setIndicatorColor(blue,white)
            }
            is intro1 -> {
                setBarColor(white)
                setTextColors(green)
                setIndicatorColor(green,blue)
            }
            else -> {
                setBarColor(blue)
                setTextColors(white)
                setIndicatorColor(green,white)
            }
        }
    }

    /**
     * Gives the skip button, done text and next arrow one color together, so these three controls
     * match on every slide.
     */
    fun setTextColors(color: Int){
        setColorSkipButton(color)
        setColorDoneText(color)
        setNextArrowColor(color)
    }

}
