// Stand-in for Firebase ML Vision's FirebaseVisionCloudTextRecognizerOptions (firebase-ml-vision is
// not served): the options the cloud recognizer is asked for; Tesseract reads either model type.
package com.google.firebase.ml.vision.text;

public class FirebaseVisionCloudTextRecognizerOptions {

    public static final int SPARSE_MODEL = 1;
    public static final int DENSE_MODEL = 2;

    private final int modelType;

    private FirebaseVisionCloudTextRecognizerOptions(int modelType) {
        this.modelType = modelType;
    }

    public int getModelType() {
        return modelType;
    }

    public static class Builder {

        private int modelType = SPARSE_MODEL;

        /**
         * A no-op; the SDK checks the app's certificate then.
         */
        public Builder enforceCertFingerprintMatch() {
            return this;
        }

        public Builder setModelType(int modelType) {
            this.modelType = modelType;
            return this;
        }

        public FirebaseVisionCloudTextRecognizerOptions build() {
            return new FirebaseVisionCloudTextRecognizerOptions(modelType);
        }
    }
}
