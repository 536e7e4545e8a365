/*
 * Passes training images between screens through one lazily created instance shared across the
 * process. setData stores a copy of the list, so later changes to the caller's list are not seen
 * by readers.
 */
package com.syvavex.facepass

class trainingImagesSingleton {

    companion object {

        private var obj: trainingImagesSingleton? = null

        fun getInstance(): trainingImagesSingleton {
            if (obj == null)
                obj = trainingImagesSingleton()

            return obj!!
        }
    }

    private var imagesData: ArrayList<String>? = null

    fun setData(list: ArrayList<String>) {
        imagesData = ArrayList(list)
    }

    fun getData(): ArrayList<String>? {
        return imagesData
    }

}
