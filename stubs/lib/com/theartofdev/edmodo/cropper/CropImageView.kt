// Stand-in for Android-Image-Cropper's CropImageView: only the option values CropImage's builder
// takes; no crop editor is shown.
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {

    enum class Guidelines { ON }

    enum class CropShape { RECTANGLE }
}
