/*
 * Holds a default backend name together with the backend options.
 */
package com.dordevex.android.model

data class ModelsResponse(val default: String, val backends: List<BackendOption>)
