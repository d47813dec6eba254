/*
 * Parses the model's JSON description into class labels, the feature size, the thresholds and one
 * centroid per label. Any inconsistency fails with an exception before an object is built. parse
 * reads the labels first, then derives the shape length as feature_dim minus the three trailing
 * features. It requires exactly one centroid row per label, and every row must have that shape
 * length. The classCount and shapeDim getters recompute their values from labels and featureDim on
 * each access.
 */
package com.zaltanix.faz0

import org.json.JSONObject

/**
 * model_meta.json içeriği: etiket sırası, öznitelik boyutu, eşikler ve merkezler.
 *
 * Düzen: `labels[i]` etiketinin merkezi `centroids[i]`. Merkezin uzunluğu
 * `feature_dim - 3`'tür (3 sondaki öznitelik hariç).
 *
 * stable_frames en az 1'e yükseltilir.
 */
class ModelMeta(
    val labels: List<String>,
    val featureDim: Int,
    val rejectDistance: Float,
    val minConfidence: Float,
    val stableFrames: Int,
    val centroids: Array<FloatArray>,
) {
    val classCount: Int get() = labels.size
    /**
     * The shape length excludes the trailing features; for example, a feature_dim of 66 gives a
     * shapeDim of 63.
     */
    val shapeDim: Int get() = featureDim - TRAILING_FEATURE_COUNT

    companion object {
        const val ASSET_NAME = "model_meta.json"
        const val TRAILING_FEATURE_COUNT = 3

        fun parse(json: String): ModelMeta {
            val root = JSONObject(json)

            val labelsArray = root.getJSONArray("labels")
            // Missing keys or wrong JSON types make the JSONObject getters throw JSONException; a
            // present but empty labels array fails here instead.
            require(labelsArray.length() > 0) { "$ASSET_NAME: labels bos" }
            val labels = (0 until labelsArray.length()).map { labelsArray.getString(it) }

            val featureDim = root.getInt("feature_dim")
            // Requiring more than 3 guarantees that shapeDim is at least 1, so every centroid row
            // has a positive length.
            require(featureDim > TRAILING_FEATURE_COUNT) {
                "$ASSET_NAME: feature_dim ($featureDim) cok kucuk"
            }
            val shapeDim = featureDim - TRAILING_FEATURE_COUNT

            val centroidsArray = root.getJSONArray("centroids")
            // The index of a label and the index of its centroid must line up, so the two counts
            // have to match exactly.
            require(centroidsArray.length() == labels.size) {
                "$ASSET_NAME: ${labels.size} etiket ama ${centroidsArray.length()} merkez"
            }
            val centroids = Array(centroidsArray.length()) { i ->
                val row = centroidsArray.getJSONArray(i)
                require(row.length() == shapeDim) {
                    "$ASSET_NAME: merkez[$i] uzunlugu ${row.length()}, " +
                        "beklenen $shapeDim (feature_dim - $TRAILING_FEATURE_COUNT)"
                }
                // The values are read as doubles and narrowed to Float, so extra precision in the
                // JSON is dropped.
                FloatArray(row.length()) { j -> row.getDouble(j).toFloat() }
            }

            return ModelMeta(
                labels = labels,
                featureDim = featureDim,
                rejectDistance = root.getDouble("reject_distance").toFloat(),
                minConfidence = root.getDouble("min_confidence").toFloat(),
                stableFrames = root.getInt("stable_frames").coerceAtLeast(1),
                centroids = centroids,
            )
        }
    }
}
