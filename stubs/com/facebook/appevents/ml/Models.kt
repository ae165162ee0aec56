// Stand-in for the Facebook SDK's on-device models: the task handler keeps each model's downloaded file.
package com.facebook.appevents.ml

import java.io.File

class Model

class ModelManager {
    class TaskHandler {
        val files = HashMap<Model, File>()

        companion object {
            fun a(handler: TaskHandler, model: Model, file: File) {
                handler.files[model] = file
            }
        }
    }
}
