/*
 * Builds a popup from an action group and shows it either under a toolbar button or centred on its
 * window. show(dataContext, component) looks up the group by an id produced by decodeString, wraps
 * it in a CWMPopup, stores it in cwmPopup and places it with the tracker from getPositionTracker.
 * hidePopup, hideOrRepaint and dispose only cancel that stored popup, so they do nothing before
 * show has run. followToolbarComponent also stops following the component once the toolbar is
 * removed from its ancestor hierarchy.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.ToolbarActionTracker
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.PositionTracker
import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.CWMPopup

import java.awt.Component
import java.awt.Point

import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent

class ToolbarActionTrackingPopup : ToolbarActionTracker<CWMPopup>() {
    companion object {
        // XOR masks applied per character position when unpacking the encoded string blocks
        private val CHUNK_MASKS = intArrayOf(48, 40, 40, 100, 107, 71, 40)

        // Key offsets selected by the first character of an encoded string
        private val KEY_OFFSETS = intArrayOf(
            13, 92, 3, 151, 231, 228, 160, 153, 190, 68, 103, 244, 205, 66, 201, 73,
            227, 188, 22, 234, 58, 34, 119, 118, 115, 176, 74, 31, 19, 255, 123, 161,
            43, 28, 87, 120, 37, 134, 171, 219, 85, 1, 56, 222, 149, 41, 117, 200,
            207, 182, 243, 29, 16, 96, 78, 57, 140, 70, 167, 193, 239, 135, 229, 33,
            127, 80, 166, 67, 86, 157, 240, 251, 91, 170, 155, 82, 5, 75, 94, 168,
            72, 104, 106, 4, 145, 254, 220, 221, 164, 252, 218, 44, 125, 99, 141, 122,
            202, 225, 64, 121, 102, 97, 111, 36, 137, 213, 162, 84, 42, 51, 48, 45,
            215, 236, 89, 192, 20, 211, 69, 27, 47, 196, 39, 156, 226, 147, 217, 60,
            77, 133, 128, 172, 144, 249, 25, 237, 154, 100, 50, 7, 124, 183, 241, 98,
            35, 110, 246, 204, 210, 108, 150, 107, 52, 109, 23, 46, 191, 131, 143, 248,
            24, 199, 83, 14, 165, 209, 38, 163, 253, 158, 21, 54, 198, 95, 223, 189,
            136, 26, 186, 242, 17, 61, 65, 197, 146, 175, 195, 32, 238, 174, 101, 247,
            130, 148, 152, 12, 179, 224, 2, 11, 216, 15, 49, 178, 138, 245, 185, 206,
            184, 0, 250, 235, 169, 18, 114, 187, 177, 63, 142, 139, 129, 93, 59, 30,
            90, 214, 126, 232, 8, 180, 113, 132, 203, 181, 105, 53, 112, 71, 79, 173,
            159, 208, 62, 230, 6, 194, 81, 10, 55, 40, 76, 233, 9, 116, 212, 88
        )

        /**
         * Each block is split into chunks: the first chunk's length comes from the triple, and
         * each later length is the code of the character just after the previous chunk. Each
         * character is XORed with blockKey xor CHUNK_MASKS[j % 7]. For example, position 0 with
         * blockKey 15 uses 15 xor 48 = 63, and position 1 with blockKey 58 uses 58 xor 40 = 18.
         */
        private val encodedStrings: Array<String?> = run {
            val strings = arrayOfNulls<String>(11)
            var count = 0
            // Two blocks of length-prefixed chunks, each masked with its own key
            for ((block, firstLength, blockKey) in listOf(Triple("", 12, 15), Triple("", 89, 58))) {
                var chunkLength = firstLength
                // Starting at -1 lets the increment at the top of the loop begin the first chunk
                // at 0 and step past the length character before each later chunk.
                var offset = -1
                while (true) {
                    offset++
                    val chars = block.substring(offset, offset + chunkLength).toCharArray()
                    for (j in chars.indices) {
                        chars[j] = (chars[j].code xor (blockKey xor CHUNK_MASKS[j % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    offset += chunkLength
                    if (offset >= block.length) break
                    chunkLength = block[offset].code
                }
            }
            strings
        }

        /**
         * Lazily filled cache that is parallel to encodedStrings, so each entry is decoded at most
         * once.
         */
        private val decodedStrings = arrayOfNulls<String>(11)

        // Decodes an encoded string constant; results are cached by index
        private fun decodeString(selector: Int, seed: Int, salt: Int): String {
            // Only the low 16 bits are kept, and the result must fall within 0..10 to address the
            // eleven-entry arrays.
            val index = (selector xor salt xor 0xffffe57f.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first character picks the offset that is subtracted from
                // both key bytes.
                val keyOffset = KEY_OFFSETS[chars[0].code and 0xff]
                val key = seed xor salt
                var evenKey = (key and 0xff) - keyOffset
                // Wraps into 0..255. For example, a key byte of 10 with offset 13 gives -3 + 256 =
                // 253.
                if (evenKey < 0) evenKey += 256
                var oddKey = ((key and 0xffff) ushr 8) - keyOffset
                if (oddKey < 0) oddKey += 256
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The next even key is the 8-bit right rotation by 3 of the current key,
                        // XORed with the character just produced. Each even-position character
                        // therefore depends on all earlier even ones, so the characters must be
                        // processed in order.
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        // Same chaining as the even positions, using the second key byte.
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Anchors the popup at the component's bottom-left corner. For example, a 24-pixel-high
         * button gives the point (0, 24).
         */
        fun getPositionTracker(component: Component): PositionTracker<CWMPopup> =
            object : PositionTracker<CWMPopup>(component) {
                override fun recalculateLocation(popup: CWMPopup): RelativePoint {
                    return RelativePoint(component, Point(0, component.height))
                }
            }
    }

    /**
     * Stays null until show(dataContext, component) builds the popup.
     */
    private var cwmPopup: CWMPopup? = null

    override fun wasCreated(): Boolean = cwmPopup != null

    /**
     * Registers this tracker on the presentation under PRESENTATION_POPUP_KEY so it can be looked
     * up there, and keeps the provider for later repaints.
     */
    override fun assignTo(presentation: Presentation, pointProvider: (Component, CWMPopup) -> Point) {
        presentation.putClientProperty(ToolbarActionTracker.PRESENTATION_POPUP_KEY, this)
        this.pointProvider = pointProvider
    }

    override fun hidePopup() {
        cwmPopup?.cancel()
    }

    override fun init(component: JComponent, pointProvider: (Component, CWMPopup) -> Point) {
        this.pointProvider = pointProvider
    }

    /**
     * Re-initialises only if a point provider was stored earlier by assignTo or init; otherwise it
     * just cancels.
     */
    override fun hideOrRepaint(component: JComponent) {
        cwmPopup?.cancel()
        val provider = pointProvider ?: return
        init(component, provider)
    }

    /**
     * No condition blocks showing.
     */
    override fun canShow(): Boolean = true

    override fun show(component: JComponent, pointProvider: (Component, CWMPopup) -> Point) {
    }

    override fun dispose() {
        hidePopup()
    }

    override fun followToolbarComponent(
        component: JComponent,
        toolbar: JComponent,
        pointProvider: (Component, CWMPopup) -> Point
    ) {
        // The toolbar listener added below lets following end when the toolbar leaves its window.
        super.followToolbarComponent(component, toolbar, pointProvider)

        toolbar.addAncestorListener(object : AncestorListenerAdapter() {
            override fun ancestorRemoved(event: AncestorEvent?) {
                unfollowComponent(component)
            }
        })
    }

    fun show(dataContext: DataContext, component: JComponent) {

        val actionManager = ActionManager.getInstance()
        // The cast throws if the id is not registered or names an action that is not a
        // DefaultActionGroup.
        val action = actionManager.getAction(
            decodeString(-618388260 - 33970, -618388260 - 38146, 10557648029021L.toInt())
        ) as DefaultActionGroup

        // Stored in the field so that hidePopup and dispose can cancel it later.
        cwmPopup = CWMPopup(action, dataContext, false, EmptyRunnable.INSTANCE, 30, true, null)

        val comboPopupTracker = getPositionTracker(component)
        val componentFromTracker: Component = comboPopupTracker.getComponent() ?: return
        // The popup goes under the button only when the tracked component is on screen and is the
        // popup button; any other case falls through to centring.
        if (componentFromTracker.isShowing && componentFromTracker is CWMShowPopupAction.CwmShowPopupButton) {
            if (componentFromTracker.bounds.isEmpty) return  // nothing to anchor to while the button has no size
            if (cwmPopup == null) return

            val location = comboPopupTracker.recalculateLocation(cwmPopup!!) ?: return

            cwmPopup!!.show(location)
        } else {
            // Null when the component is not inside any window, in which case the popup is centred
            // on the focus instead.
            val window = SwingUtilities.getWindowAncestor(componentFromTracker)
            if (window == null) {
                cwmPopup!!.showInFocusCenter()
            } else {
                cwmPopup!!.showInCenterOf(window)
            }
        }

    }

}
