/*
 * Each function passes its arguments straight to one platform cast or constructor and returns the
 * result. Nothing is stored, so calls may come in any order. @JvmStatic lets Java call them as
 * static methods of ApiModelOutlines.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator

// Static helpers that wrap casts to and constructors of platform API types.
object ApiModelOutlines {
    @JvmStatic
    fun asOnHeaderDecodedListener(value: Any?): ImageDecoder.OnHeaderDecodedListener? {
        // The cast is to a nullable type, so null returns null, while a non-null value of another
        // type throws ClassCastException.
        return value as ImageDecoder.OnHeaderDecodedListener?
    }

    @JvmStatic
    fun asOutcomeReceiver(value: Any?): OutcomeReceiver<*, *>? {
        // The type arguments are star-projected, so only the raw interface is checked and a
        // receiver of any result and error types passes.
        return value as OutcomeReceiver<*, *>?
    }

    @JvmStatic
    fun newParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(paint)
    }

    @JvmStatic
    fun newContentInfoBuilder(data: ClipData, i: Int): ContentInfo.Builder {
        return ContentInfo.Builder(data, i)
    }

    @JvmStatic
    fun newContentInfoBuilder(contentInfo: ContentInfo): ContentInfo.Builder {
        return ContentInfo.Builder(contentInfo)
    }

    @JvmStatic
    fun newWindowInsetsBuilder(): WindowInsets.Builder {
        return WindowInsets.Builder()
    }

    @JvmStatic
    fun newWindowInsetsBuilder(windowInsets: WindowInsets): WindowInsets.Builder {
        return WindowInsets.Builder(windowInsets)
    }

    @JvmStatic
    fun newBounds(insets: Insets, insets2: Insets): WindowInsetsAnimation.Bounds {
        return WindowInsetsAnimation.Bounds(insets, insets2)
    }

    @JvmStatic
    fun newWindowInsetsAnimation(types: Int, interpolator: Interpolator?, durationMillis: Long): WindowInsetsAnimation {
        // interpolator may be null and is passed on unchanged.
        return WindowInsetsAnimation(types, interpolator, durationMillis)
    }

    @JvmStatic
    fun noOp() {}

    @JvmStatic
    fun noOpSecondary() {}
}
