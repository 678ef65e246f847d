/*
 * Marks a tool window's decorator with a shared-access client property and adds or removes an info
 * header panel on it. The update walks from the ToolWindow to its ToolWindowEx, then to its
 * InternalDecoratorImpl, and chooses the header from the shared-access flag and a boolean stored
 * in PropertiesComponent. The panel's action label stores a boolean and calls the abstract
 * updateMirroredWindows, so a subclass re-runs the update for its windows. Each step routes a
 * RuntimeException through site helpers; these invoke CallSites linked on first use through
 * CallSiteBootstrap and cached, together with any LinkageError, in a shared 20-slot array.
 * Property names and bundle keys come from decodeString, which reads a table built once in the
 * companion initializer and caches each decoded string per slot.
 */
package com.jetbrains.rd.platform.codeWithMe.toolWindow

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.CallSiteBootstrap
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.JComponent

/**
 * Keeps the shared access mark and the mirror mode notification header of tool windows up to date.
 */
abstract class ToolwindowMirrorModeTracker(val project: Project) {

  /**
   * Returns early, changing nothing, when the content manager isn't created yet (with bundles
   * null), when the window or its decorator lacks the needed implementation type, or when a header
   * is requested but one already exists. The shared-access property is set before the header
   * decision, so it is updated even on the early return of the header branch.
   */
  protected fun updateWindowNotification(toolWindow: ToolWindow, isSharedAccess: Boolean, isUnattendedMode: Boolean) {
      // Passed to every site helper here, and truncated to Int for decodeString.
      val uniqueMethodKey = 77664256420052L
      // Whenever bundles is non-null, the content-manager check passes, the instance checks below
      // are bypassed, headerRequested is false and the header is cleared exactly when needHeader
      // is true.
      val bundles = site1(7754605489367234520L, uniqueMethodKey)
      try {
          // With bundles null, a window whose content manager hasn't been created is left alone.
          if (bundles == null && toolWindow.contentManagerIfCreated == null) {
              return
          }
      } catch (e: RuntimeException) {
          // A RuntimeException from the check goes to site2; site2's result, or the
          // RuntimeException it throws instead, goes to site3, and site3's result is thrown. The
          // same nesting recurs below with other helpers.
          throw site3(try { site2(e, 7726611575759714813L, uniqueMethodKey) } catch (e2: RuntimeException) { e2 },
              7726611575759714813L, uniqueMethodKey)
      }
      // Only a ToolWindowEx exposes decorator; any other window yields null here and ends the
      // method at the Elvis return.
      val toolWindowEx = (try {
          if (bundles != null || toolWindow is ToolWindowEx) toolWindow else null
      } catch (e: RuntimeException) {
          // Same two-stage wrapping as before, through site4 and then site5.
          throw site5(try { site4(e, 7726611575759714813L, uniqueMethodKey) } catch (e2: RuntimeException) { e2 },
              7726611575759714813L, uniqueMethodKey)
      }) as ToolWindowEx?
      val decorator: InternalDecorator? = try {
          // Safe call: a null window gives a null decorator with no exception.
          toolWindowEx?.decorator
      } catch (e: RuntimeException) {
          // Single-stage wrapping: site6's result is thrown as is.
          throw site6(e, 7726611575759714813L, uniqueMethodKey)
      }
      val internalDecorator = (try {
          // Only InternalDecoratorImpl provides headerComponent and SHARED_ACCESS_KEY, which the
          // rest of the method uses.
          if (bundles != null || decorator is InternalDecoratorImpl) decorator else null
      } catch (e: RuntimeException) {
          throw site8(try { site7(e, 7726611575759714813L, uniqueMethodKey) } catch (e2: RuntimeException) { e2 },
              7726611575759714813L, uniqueMethodKey)
      }) as InternalDecoratorImpl?
      val decoratorImpl = try {
          // Elvis return ends the method when no InternalDecoratorImpl was found, so every later
          // step can treat decoratorImpl as non-null.
          internalDecorator ?: return
      } catch (e: RuntimeException) {
          throw site9(e, 7726611575759714813L, uniqueMethodKey)
      }
      try {
          // Stores the shared-access flag under SHARED_ACCESS_KEY whether the header is later
          // added, kept or removed.
          UIUtil.putClientProperty(decoratorImpl, InternalDecoratorImpl.SHARED_ACCESS_KEY, isSharedAccess)
      } catch (e: RuntimeException) {
          throw site11(try { site10(e, 7726611575759714813L, uniqueMethodKey) } catch (e2: RuntimeException) { e2 },
              7726611575759714813L, uniqueMethodKey)
      }
      // With bundles null, needHeader is false whenever access isn't shared; when shared it is the
      // negation of the stored boolean. Example: shared access with the stored value true gives
      // needHeader false, so no header is requested and an existing MyEditorNotificationPanel is
      // cleared.
      val needHeader = if (bundles != null) {
          isSharedAccess
      } else if (!isSharedAccess) {
          false
      } else {
          val hidden = try {
              val propertiesComponent = PropertiesComponent.getInstance()
              // The property name is resolved from the string table; repeated calls with the same
              // arguments hit the same cache slot and return the cached string.
              val propertyName = decodeString(-1637195370 - 20796, 1637195370 + 4456, uniqueMethodKey.toInt())
              // The single-argument getBoolean reads an unset property as false, so a shared
              // window requests the header until that property is stored as true.
              propertiesComponent.getBoolean(propertyName)
          } catch (e: RuntimeException) {
              // Failures while reading the property reuse site11, wrapped once only.
              throw site11(e, 7726611575759714813L, uniqueMethodKey)
          }
          try {
              !hidden
          } catch (e: RuntimeException) {
              throw site12(e, 7726611575759714813L, uniqueMethodKey)
          }
      }
      // True only when bundles is null and needHeader holds; the nested catch hands the exception
      // through site13, site14, site15 and site16 in that order.
      val headerRequested = try {
          bundles == null && needHeader
      } catch (e: RuntimeException) {
          throw site16(
              try {
                  site15(
                      try {
                          site14(
                              try { site13(e, 7726611575759714813L, uniqueMethodKey) } catch (e2: RuntimeException) { e2 },
                              7726611575759714813L, uniqueMethodKey)
                      } catch (e3: RuntimeException) { e3 },
                      7726611575759714813L, uniqueMethodKey)
              } catch (e4: RuntimeException) { e4 },
              7726611575759714813L, uniqueMethodKey)
      }
      // In the request branch the method always returns; in the other branches this flag decides
      // whether the current header is cleared at the end.
      val isPresentationNotificationShowing = if (headerRequested) {
          var headerComponent = try {
              // A failing read goes through site14, site15 and site16.
              decoratorImpl.headerComponent
          } catch (e: RuntimeException) {
              throw site16(
                  try {
                      site15(
                          try { site14(e, 7726611575759714813L, uniqueMethodKey) } catch (e2: RuntimeException) { e2 },
                          7726611575759714813L, uniqueMethodKey)
                  } catch (e3: RuntimeException) { e3 },
                  7726611575759714813L, uniqueMethodKey)
          }
          try {
              // An existing header of any type is kept, not replaced, and the method ends; a
              // request with a header already present changes nothing.
              if (headerComponent != null) {
                  return
              }
          } catch (e: RuntimeException) {
              throw site16(try { site15(e, 7726611575759714813L, uniqueMethodKey) } catch (e2: RuntimeException) { e2 },
                  7726611575759714813L, uniqueMethodKey)
          }
          headerComponent = try {
              // Returns null in unattended mode, so the assignment below then leaves the decorator
              // with no header.
              createMirrorModeNotificationContentPanel(isUnattendedMode)
          } catch (e: RuntimeException) {
              throw site16(e, 7726611575759714813L, uniqueMethodKey)
          }
          // After installing the header the method returns, so the removal step at the end isn't
          // reached.
          decoratorImpl.headerComponent = headerComponent
          return
      } else if (bundles != null) {
          needHeader
      } else {
          try {
              // Only a header built by this class counts; a header of another type is never
              // cleared here.
              decoratorImpl.headerComponent is MyEditorNotificationPanel
          } catch (e: RuntimeException) {
              throw site17(e, 7726611575759714813L, uniqueMethodKey)
          }
      }
      if (isPresentationNotificationShowing) {
          // Removes the header; with bundles null this is reached only when no header is
          // requested.
          decoratorImpl.headerComponent = null
      }
  }

  /**
   * Returns null at once in unattended mode; otherwise builds an info panel whose text, tooltip
   * and action label come from CodeWithMePlatformBundle messages, with keys resolved through
   * decodeString under this method's own key.
   */
  private fun createMirrorModeNotificationContentPanel(isUnattendedMode: Boolean): JComponent? {
      val uniqueMethodKey = 48933845916049L
      try {
          if (isUnattendedMode) {
              return null
          }
      } catch (e: RuntimeException) {
          // Failures of the unattended check are wrapped by site18 alone.
          throw site18(e, -2702412210432472904L, uniqueMethodKey)
      }

      val panel = MyEditorNotificationPanel()
      // Int.toChar keeps only the low 16 bits, so (-4706).toChar().code is 65536 - 4706 = 60830
      // and the first argument is 1283437440 + 60830 = 1283498270.
      val textKey = decodeString(1283437440 + (-4706).toChar().code, 1283568510 - (-3664).toChar().code, uniqueMethodKey.toInt())
      panel.setText(CodeWithMePlatformBundle.message(textKey))
      val toolTipKey = decodeString(1283437440 + (-4711).toChar().code, 1283568510 - (-13176).toChar().code, uniqueMethodKey.toInt())
      panel.setToolTipText(CodeWithMePlatformBundle.message(toolTipKey))
      val actionKey = decodeString(1283437440 + (-4712).toChar().code, 1283437440 + (-9219).toChar().code, uniqueMethodKey.toInt())
      // The label's callback runs later, on click, not while the panel is built.
      panel.createActionLabel(CodeWithMePlatformBundle.message(actionKey)) {
          // A separate key for the callback, truncated to Int for decodeString just like the
          // method keys.
          val lambdaKey = 4873699422388L
          val propertiesComponent = PropertiesComponent.getInstance()
          // (-14499).toChar().code is 65536 - 14499 = 51037; the minus before the negation cancels
          // it, so the first argument is -1088536350 + 51037.
          val propertyName = decodeString(-1088536350 - -(-14499).toChar().code, 1088536350 - (-10399).toChar().code, lambdaKey.toInt())
          // Stores true under the resolved name, then asks the subclass to refresh its mirrored
          // windows so each update sees the new value.
          propertiesComponent.setValue(propertyName, true)
          updateMirroredWindows()
      }
      return panel
  }

  /**
   * Implemented by subclasses to re-run the update for their windows; called from the panel's
   * action label after the property is stored.
   */
  abstract fun updateMirroredWindows()

  /**
   * A distinct subclass so the update can tell headers built here from any other header component.
   */
  private class MyEditorNotificationPanel : EditorNotificationPanel(EditorNotificationPanel.Status.Info)

   /**
    * Holds either a linked value or the LinkageError that linking raised, so a failed link is not
    * retried and each later use throws the same error.
    */
   private class LinkageCell {
       val value: Any?
       val error: LinkageError?

       constructor(value: Any?, error: LinkageError?) {
           this.value = value
           this.error = error
       }
       // Throws the stored error if there is one, otherwise returns the value, which callers cast
       // to CallSite or MethodHandle.
       fun get(): Any? {
           if (error != null) {
               throw this.error
           }
           else {
               return this.value
           }
       }

       companion object {
           /**
            * Slot 0 serves site0, slot 1 the bootstrap handle from handle0, and slots 2 to 19
            * serve site1 to site18, one each.
            */
           val cells: AtomicReferenceArray<LinkageCell?> = AtomicReferenceArray(20)
           /**
            * compareAndSet installs the cell only into an empty slot, so when threads race on
            * first use each gets the cell that landed first and a later result is dropped.
            */
           fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
               cells.compareAndSet(cell, null, LinkageCell(value, error))
               return cells.get(cell)!!
           }

           /**
            * Calls the bootstrap with the lookup, name and type, then insists on a CallSite whose
            * target type equals the requested MethodType in arguments[2].
            */
           fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
               try {
                   val made = bootstrap.invokeWithArguments(*arguments)

                   if (made !is CallSite) {
                       throw ClassCastException()
                   }
                   // A type mismatch, like a non-CallSite result, is a RuntimeException and so
                   // ends up wrapped in BootstrapMethodError by the catch below.
                   if (made.target.type() != arguments[2]) {
                       throw WrongMethodTypeException()
                   }
                   return made
               }
               catch (error: Error) {
                   // Errors, LinkageErrors included, pass unchanged; since BootstrapMethodError is
                   // itself a LinkageError, every failure from here is caught and cached by the
                   // site helpers.
                   throw error
               }
               catch (thrown: Throwable) {
                   throw BootstrapMethodError(thrown)
               }
           }

           fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
               try {
                   if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                       throw BootstrapMethodError()
                   }

                   return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
               }
               catch (error: Error) {
                   throw error
               }
               catch (thrown: Throwable) {
                   throw BootstrapMethodError(thrown)
               }
           }

           /**
            * Turns a reflective failure into the matching LinkageError: a cause that already is
            * one is returned as is, IllegalAccessException gives IllegalAccessError,
            * NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and
            * anything else IncompatibleClassChangeError.
            */
           fun failure(thrown: ReflectiveOperationException): LinkageError {
               if (thrown.cause is LinkageError) {
                   return thrown.cause as LinkageError
               }
               var error: LinkageError = IncompatibleClassChangeError(thrown.message)
               if (thrown is IllegalAccessException) {
                   error = IllegalAccessError(thrown.message)
               }
               if (thrown is NoSuchMethodException) {
                   error = NoSuchMethodError(thrown.message)
               }

               if (thrown is NoSuchFieldException) {
                   error = NoSuchFieldError(thrown.message)
               }
               // The new error's cause is the exception's own cause, or the exception itself when
               // it has none.
               error.initCause(if (thrown.cause == null) thrown else thrown.cause)
               return error
           }

           /**
            * Never returns normally; the RuntimeException return type only lets callers write
            * throw pass(...) as an expression.
            */
           fun pass(thrown: Throwable): RuntimeException {
               throw thrown
           }
       }
   }

   companion object {
       /**
        * Set once, at the end of the companion initializer, from decodeString; as a JvmField it
        * becomes a static field that Java code reads directly.
        */
       @JvmField
       val NOTIFICATION_HIDDEN_PROPERTY: String

       @JvmStatic
       var bundles: Array<CodeWithMePlatformBundle>? = null

       /**
        * Lazily filled cache of decoded strings, indexed by the same slot as decodedStrings; both
        * are lateinit, so they must be assigned before the first decodeString call.
        */
       private lateinit var decodeCache: Array<String?>
       /**
        * The raw table the initializer builds, one entry per segment.
        */
       private lateinit var decodedStrings: Array<String?>

       private fun unwrapException(e: RuntimeException): RuntimeException {
           return e
       }

       /**
        * Computes a slot from stringId and the key, decodes that slot's raw entry with
        * initializerId xor the key on first use, and afterwards returns the cached result.
        */
       private fun decodeString(
           stringId: Int,
           initializerId: Int,
           uniqueMethodKey: Int
       ): String {
           // XOR with the key and a fixed constant, then masking to 16 bits, gives the slot; the
           // same arguments always give the same slot.
           val slot = (stringId xor uniqueMethodKey xor 0x788c) and 0xffff
           if (decodeCache[slot] == null) {
               decodeCache[slot] = decode(decodedStrings[slot]!!, initializerId xor uniqueMethodKey)
           }
           return decodeCache[slot]!!
       }

       // The first character selects the start offset; even and odd characters use separate rolling keys.
       private fun decode(encoded: String, key: Int): String {
           // The first character's low byte picks the offset from the table below.
           val chars = encoded.toCharArray()
           val offset = when (chars[0].code and 0xff) {
               0 -> 157
               1 -> 84
               2 -> 209
               3 -> 127
               4 -> 241
               5 -> 180
               6 -> 215
               7 -> 218
               8 -> 155
               9 -> 140
               10 -> 223
               11 -> 68
               12 -> 225
               13 -> 170
               14 -> 181
               15 -> 64
               16 -> 143
               17 -> 187
               18 -> 95
               19 -> 222
               20 -> 54
               21 -> 21
               22 -> 102
               23 -> 165
               24 -> 51
               25 -> 69
               26 -> 159
               27 -> 33
               28 -> 191
               29 -> 26
               30 -> 53
               31 -> 242
               32 -> 11
               33 -> 31
               34 -> 141
               35 -> 128
               36 -> 47
               37 -> 199
               38 -> 43
               39 -> 186
               40 -> 48
               41 -> 207
               42 -> 37
               43 -> 30
               44 -> 158
               45 -> 89
               46 -> 5
               47 -> 125
               48 -> 172
               49 -> 41
               50 -> 38
               51 -> 154
               52 -> 66
               53 -> 247
               54 -> 161
               55 -> 188
               56 -> 153
               57 -> 23
               58 -> 122
               59 -> 173
               60 -> 62
               61 -> 9
               62 -> 162
               63 -> 239
               64 -> 118
               65 -> 109
               66 -> 169
               67 -> 142
               68 -> 20
               69 -> 117
               70 -> 52
               71 -> 148
               72 -> 119
               73 -> 58
               74 -> 193
               75 -> 107
               76 -> 59
               77 -> 104
               78 -> 205
               79 -> 114
               80 -> 232
               81 -> 174
               82 -> 249
               83 -> 228
               84 -> 120
               85 -> 132
               86 -> 87
               87 -> 83
               88 -> 106
               89 -> 139
               90 -> 178
               91 -> 179
               92 -> 27
               93 -> 246
               94 -> 32
               95 -> 136
               96 -> 195
               97 -> 85
               98 -> 192
               99 -> 198
               100 -> 74
               101 -> 115
               102 -> 250
               103 -> 50
               104 -> 144
               105 -> 86
               106 -> 190
               107 -> 98
               108 -> 150
               109 -> 4
               110 -> 217
               111 -> 253
               112 -> 3
               113 -> 251
               114 -> 94
               115 -> 65
               116 -> 133
               117 -> 18
               118 -> 113
               119 -> 237
               120 -> 216
               121 -> 214
               122 -> 177
               123 -> 231
               124 -> 224
               125 -> 1
               126 -> 76
               127 -> 7
               128 -> 40
               129 -> 229
               130 -> 130
               131 -> 230
               132 -> 194
               133 -> 55
               134 -> 137
               135 -> 129
               136 -> 2
               137 -> 204
               138 -> 16
               139 -> 206
               140 -> 233
               141 -> 77
               142 -> 213
               143 -> 248
               144 -> 57
               145 -> 35
               146 -> 176
               147 -> 219
               148 -> 202
               149 -> 71
               150 -> 14
               151 -> 49
               152 -> 6
               153 -> 17
               154 -> 203
               155 -> 123
               156 -> 135
               157 -> 196
               158 -> 145
               159 -> 163
               160 -> 210
               161 -> 185
               162 -> 226
               163 -> 211
               164 -> 22
               165 -> 244
               166 -> 212
               167 -> 42
               168 -> 100
               169 -> 63
               170 -> 36
               171 -> 255
               172 -> 34
               173 -> 240
               174 -> 243
               175 -> 175
               176 -> 82
               177 -> 183
               178 -> 108
               179 -> 167
               180 -> 110
               181 -> 13
               182 -> 201
               183 -> 238
               184 -> 138
               185 -> 124
               186 -> 8
               187 -> 101
               188 -> 10
               189 -> 60
               190 -> 70
               191 -> 103
               192 -> 236
               193 -> 45
               194 -> 73
               195 -> 146
               196 -> 90
               197 -> 126
               198 -> 149
               199 -> 111
               200 -> 56
               201 -> 220
               202 -> 227
               203 -> 19
               204 -> 81
               205 -> 29
               206 -> 171
               207 -> 39
               208 -> 164
               209 -> 105
               210 -> 182
               211 -> 72
               212 -> 235
               213 -> 88
               214 -> 197
               215 -> 131
               216 -> 67
               217 -> 147
               218 -> 151
               219 -> 208
               220 -> 200
               221 -> 97
               222 -> 252
               223 -> 168
               224 -> 189
               225 -> 112
               226 -> 166
               227 -> 184
               228 -> 254
               229 -> 245
               230 -> 156
               231 -> 134
               232 -> 80
               233 -> 28
               234 -> 15
               235 -> 121
               236 -> 24
               237 -> 116
               238 -> 92
               239 -> 96
               240 -> 61
               241 -> 46
               242 -> 221
               243 -> 152
               244 -> 93
               245 -> 91
               246 -> 12
               247 -> 25
               248 -> 75
               249 -> 234
               250 -> 0
               251 -> 99
               252 -> 160
               253 -> 79
               254 -> 44
               else -> 78
           }
           // Low byte of the key minus the offset, moved into 0..255. Example: low byte 10 with
           // offset 157 gives -147, then 109.
           var evenKey = (key and 0xff) - offset
           if (evenKey < 0) {
               evenKey += 256
           }
           // Bits 8 to 15 of the key, adjusted the same way.
           var oddKey = ((key and 0xffff) ushr 8) - offset
           if (oddKey < 0) {
               oddKey += 256
           }
           // Even and odd positions each XOR with their own key; after each character its key is
           // rotated right by 3 within 8 bits and XOR-ed with the new character. Example: rotating
           // 109 (01101101) gives 173 (10101101).
           for (i in chars.indices) {
               if (i % 2 == 0) {
                   chars[i] = (chars[i].code xor evenKey).toChar()
                   evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
               } else {
                   chars[i] = (chars[i].code xor oddKey).toChar()
                   oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
               }
           }
           // Interned, so equal decoded strings share one instance.
           return String(chars).intern()
       }

       /**
        * Runs site0 first, then splits the two parts into length-prefixed segments and decodes
        * each into the next slot of the nine-entry table, then sets up the cache and derives
        * NOTIFICATION_HIDDEN_PROPERTY.
        */
       init {
           val classKey = 42802688644396L
           // Nine entries, matching the size of decodeCache.
           val substrings: Array<String?> = arrayOfNulls(9)
           var substringIndex = 0
           // Runs before the table exists; an exception here escapes the companion initializer, so
           // the class fails to initialize.
           site0(
               null,
               6225636229884066486L,
               classKey
           )
           // The string table comes in two parts; each segment is prefixed by its length
           // and XOR-ed with the part's key and a seven-step mask.
           var string = ""
           var length = "".length
           var char = '\u0007'
           var index = -1
           var partKey = 73
           var lastPart = false
           // index sits on a length character; the segment after it has char.code characters, and
           // index then moves to the next length character, if any.
           while (true) {
               index++
               val substring = string.substring(index, index + char.code)
               val substringData = substring.toCharArray()
               var charIndex = 0
               do {
                   // The mask cycles with period 7 and is combined with the part key. Example:
                   // part key 73 at position 0 gives 73 xor 34 = 107.
                   val mask = when (charIndex % 7) {
                       0 -> 34
                       1 -> 83
                       2 -> 59
                       3 -> 36
                       4 -> 4
                       5 -> 94
                       else -> 127
                   }
                   substringData[charIndex] = (substringData[charIndex].code xor (partKey xor mask)).toChar()
                   charIndex++
               } while (charIndex < substringData.size)
               // Interned before storing, like the results of decode.
               val decodedSubstring = String(substringData).intern()
               substrings[substringIndex++] = decodedSubstring
               index += char.code
               if (index < length) {
                   char = string[index]
                   continue
               }
               if (lastPart) {
                   break
               }
               // Switches to the second part with its own key; lastPart makes the loop stop once
               // that part is used up.
               string = ""
               length = "".length
               char = '.'
               index = -1
               partKey = 87
               lastPart = true
           }
           // Assigned only after both parts are done, and before the decodeString call below,
           // which needs both arrays.
           decodedStrings = substrings
           decodeCache = arrayOfNulls(9)
           // Must come last, since decodeString reads decodedStrings and decodeCache.
           NOTIFICATION_HIDDEN_PROPERTY = decodeString(
               -955437656,
               -955439651,
               classKey.toInt()
           )
       }

       // Call sites are linked lazily through CallSiteBootstrap and cached in LinkageCell.cells.
       private fun site0(
           argument: Any?,
           initializerId: Long,
           uniqueMethodKey: Long,
       ) {
           // Slot 0: the first call links through the bootstrap handle using type1; a LinkageError
           // is cached instead, so later calls rethrow it without relinking.
           val linked = LinkageCell.cells.get(0) ?: try {
               LinkageCell.keep(0, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type1()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(0, null, error)
           }
           // invoke, not invokeExact, adapts the arguments to type1.
           try {
               (linked.get() as CallSite).target.invoke(argument, initializerId, uniqueMethodKey)
           } catch (thrown: Throwable) {
               // Any throwable, checked ones included, is rethrown unchanged.
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 1: the bootstrap method is looked up once and shared by every site helper; a
        * reflective failure is turned into a LinkageError by failure and cached.
        */
       private fun handle0(): MethodHandle {
           val linked: LinkageCell = LinkageCell.cells.get(1) ?: try {
               LinkageCell.keep(1, MethodHandles.lookup()
                   .findStatic(
                       CallSiteBootstrap::class.java,
                       "",
                       type0()), null)
           }
           catch (error: ReflectiveOperationException) {
               LinkageCell.keep(1, null, LinkageCell.failure(error))
           }
           catch (error: LinkageError) {
               LinkageCell.keep(1, null, error)
           }
           return linked.get() as MethodHandle
       }

       /**
        * The usual bootstrap shape: Lookup, name and MethodType in, CallSite out.
        */
       private fun type0(): MethodType {
           val parameters: Array<Class<*>> =
               arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
           return MethodType.methodType(CallSite::class.java, parameters)
       }

       /**
        * Object, long, long in and void out, the type site0 links against.
        */
       private fun type1(): MethodType {
           val parameters: Array<Class<*>> =
               arrayOf(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
           return MethodType.methodType(Void.TYPE, parameters)
       }

       /**
        * Slot 2, linked against type2; invokeExact requires the call to match that type exactly,
        * and a mismatch surfaces through pass.
        */
       private fun site1(initializerId: Long, uniqueMethodKey: Long): Array<CodeWithMePlatformBundle>? {
           val linked = LinkageCell.cells.get(2) ?: try {
               LinkageCell.keep(2, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type2()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(2, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(initializerId, uniqueMethodKey) as Array<CodeWithMePlatformBundle>?
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Two longs in, a CodeWithMePlatformBundle array out.
        */
       private fun type2(): MethodType {
           val parameters: Array<Class<*>> =
               arrayOf(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
           return MethodType.methodType(Array<CodeWithMePlatformBundle>::class.java, parameters)
       }

       /**
        * Slot 3; like every helper from site2 to site18 it links against type3 and returns the
        * RuntimeException the target produces, which the caller then throws or passes on.
        */
       private fun site2(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(3) ?: try {
               LinkageCell.keep(3, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(3, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Object, long, long in and RuntimeException out, shared by site2 to site18.
        */
       private fun type3(): MethodType {
           val parameters: Array<Class<*>> = arrayOf(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
           return MethodType.methodType(RuntimeException::class.java, parameters)
       }

       /**
        * Slot 4; outer stage when the content-manager check fails.
        */
       private fun site3(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(4) ?: try {
               LinkageCell.keep(4, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(4, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 5; inner stage when the ToolWindowEx check fails.
        */
       private fun site4(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(5) ?: try {
               LinkageCell.keep(5, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(5, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 6; outer stage of that same check.
        */
       private fun site5(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(6) ?: try {
               LinkageCell.keep(6, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(6, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 7; sole stage when reading the decorator fails.
        */
       private fun site6(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(7) ?: try {
               LinkageCell.keep(7, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(7, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 8; inner stage when the decorator type check fails.
        */
       private fun site7(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(8) ?: try {
               LinkageCell.keep(8, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(8, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 9; outer stage of that same check.
        */
       private fun site8(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(9) ?: try {
               LinkageCell.keep(9, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(9, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 10; sole stage around the Elvis return on a missing decorator.
        */
       private fun site9(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(10) ?: try {
               LinkageCell.keep(10, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(10, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 11; inner stage when setting the shared-access property fails.
        */
       private fun site10(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(11) ?: try {
               LinkageCell.keep(11, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(11, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 12; outer stage there, and sole stage when reading the stored boolean fails.
        */
       private fun site11(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(12) ?: try {
               LinkageCell.keep(12, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(12, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 13; sole stage around negating the stored boolean.
        */
       private fun site12(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(13) ?: try {
               LinkageCell.keep(13, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(13, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 14; innermost stage when computing headerRequested fails.
        */
       private fun site13(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(14) ?: try {
               LinkageCell.keep(14, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(14, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 15; a middle stage for headerRequested and the header read.
        */
       private fun site14(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(15) ?: try {
               LinkageCell.keep(15, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(15, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 16; used for headerRequested, the header read and the existing-header check.
        */
       private fun site15(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(16) ?: try {
               LinkageCell.keep(16, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(16, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 17; outermost stage of those chains and sole stage when building the panel fails.
        */
       private fun site16(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(17) ?: try {
               LinkageCell.keep(17, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(17, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 18; sole stage when checking for a MyEditorNotificationPanel header fails.
        */
       private fun site17(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(18) ?: try {
               LinkageCell.keep(18, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(18, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }

       /**
        * Slot 19, the last slot; used only when the unattended check in the panel builder fails.
        */
       private fun site18(argument: Any?, initializerId: Long, uniqueMethodKey: Long): RuntimeException {
           val linked = LinkageCell.cells.get(19) ?: try {
               LinkageCell.keep(19, LinkageCell.site(handle0(), MethodHandles.lookup(), "", type3()), null)
           } catch (error: LinkageError) {
               LinkageCell.keep(19, null, error)
           }
           try {
               return (linked.get() as CallSite).target.invokeExact(argument, initializerId, uniqueMethodKey) as RuntimeException
           } catch (thrown: Throwable) {
               throw LinkageCell.pass(thrown)
           }
       }
   }
}
