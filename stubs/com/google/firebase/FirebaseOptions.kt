// Stand-in for Firebase's app options (com.google.firebase.FirebaseOptions): the project an app
// talks to; equal when all their values are equal.
package com.google.firebase

data class FirebaseOptions(
    val applicationId: String?,
    val projectId: String?,
    val apiKey: String?,
    val gcmSenderId: String?,
) {
    class Builder {
        private var applicationId: String? = null
        private var projectId: String? = null
        private var apiKey: String? = null
        private var gcmSenderId: String? = null

        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }

        fun setProjectId(projectId: String) = apply { this.projectId = projectId }

        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }

        fun setGcmSenderId(gcmSenderId: String) = apply { this.gcmSenderId = gcmSenderId }

        fun build() = FirebaseOptions(applicationId, projectId, apiKey, gcmSenderId)
    }
}
