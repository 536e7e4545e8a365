package com.syvavex.facepass

class TrueFaceApi() {

    companion object {

        val API_KEY = "YOUR_TRUEFACE_API_KEY"

        val collectionURL = "https://api.trueface.ai/v1/collection"

        val enrollURL = "https://api.trueface.ai/v1/enroll"

        val facePassCollectionID = "YOUR_TRUEFACE_COLLECTION_ID"

        val identifierURL = "https://api.trueface.ai/v1/identify"

        val trainURL = "https://api.trueface.ai/v1/train"

        /**
         * Sent with every TrueFace request to authenticate it and mark JSON bodies.
         */
        val header = mapOf("x-api-key" to API_KEY , "Content-Type" to "application/json")
    }
}
