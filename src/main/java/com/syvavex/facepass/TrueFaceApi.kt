package com.syvavex.facepass

class TrueFaceApi() {

    companion object {

        /**
         * The TrueFace server's base address, read from the system property trueface.url on each use.
         */
        private val baseURL get() = System.getProperty("trueface.url", "https://api.trueface.ai/v1")

        val API_KEY = "YOUR_TRUEFACE_API_KEY"

        val collectionURL get() = "$baseURL/collection"

        val enrollURL get() = "$baseURL/enroll"

        val facePassCollectionID = "YOUR_TRUEFACE_COLLECTION_ID"

        val identifierURL get() = "$baseURL/identify"

        val trainURL get() = "$baseURL/train"

        /**
         * Sent with every TrueFace request to authenticate it and mark JSON bodies.
         */
        val header = mapOf("x-api-key" to API_KEY , "Content-Type" to "application/json")
    }
}
