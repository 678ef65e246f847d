/*
 * Builds a Swing panel that hosts a pane of circles and keeps that pane's visibility in step with
 * the session state of the current project. CWMControl lays out the panel once at construction,
 * and updateProject ends the previous project's subscriptions before subscribing to the new
 * project's UserManager. Boolean flags and the exceptions rethrown from failing calls come from
 * call sites that helper functions link lazily and record, success or failure, in a shared 17-slot
 * array. Layout constraint strings are decoded on first use and cached per slot.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.project.Project
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.ide.model.CallSiteBootstrap
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.JComponent
import net.miginfocom.swing.MigLayout

/**
 * Only the panel is exposed, through view; the circles pane's visibility follows the session
 * handler registered by the most recent updateProject call.
 */
class CWMControl {
  /**
   * Each updateProject call terminates the current lifetime before opening the next one, so
   * subscriptions made for an earlier project stop receiving events.
   */
  private val lifetimes: SequentialLifetimes

  private val circles: CWMCirclesPane

  /**
   * Assigned on every updateProject call before the null and disposed checks, so it can hold a
   * null or disposed project.
   */
  private var project: Project? = null

  private val panel: CWMControlPanel

  val view: JComponent get() = panel

  init {
    // Passed as the second long to every linked call made here; its low 32 bits, via toInt, also
    // feed decodeString.
    val seed = 110397078160025L
    // When this flag is false, isNewUI is never called, newUi is false and the pane is added with
    // the decoded constraint.
    val flag = linkedFlag1(-4494499707894510438L, seed)
    lifetimes = SequentialLifetimes(Lifetime.eternal)
    circles = CWMCirclesPane()
    // The layout constraint is decoded on the first call for its slot, and later constructions
    // reuse the cached string.
    val layout = MigLayout(decodeString(761214578, -761220672, seed.toInt()))
    panel = CWMControlPanel(this, layout)
    // Any RuntimeException from isNewUI is replaced by the exception linkedException7 returns; the
    // outer catch then replaces that, or anything thrown while building it, with
    // linkedException8's result.
    val newUi = try {
      try {
        flag && ExperimentalUI.isNewUI()
      } catch (e: RuntimeException) {
        throw linkedException7(e, -4529669701214058344L, seed)
      }
    } catch (e: RuntimeException) {
      throw linkedException8(e, -4529669701214058344L, seed)
    }
    // The two slot codes passed to decodeString differ only in their lowest bit, so each branch's
    // constraint, if any, comes from a different cached slot.
    if (newUi) {
      try {
        panel.add(circles.view)
      } catch (e: RuntimeException) {
        throw linkedException8(e, -4529669701214058344L, seed)
      }
    } else {
      try {
        panel.add(circles.view, decodeString(761214579, -761214803, seed.toInt()))
      } catch (e: RuntimeException) {
        throw linkedException9(e, -4529669701214058344L, seed)
      }
    }
  }

  /**
   * Tears down first, hiding the pane and ending old subscriptions, then subscribes again only
   * when the project is usable. When the flag is false, a null project returns right after the
   * teardown.
   */
  internal fun updateProject(project: Project?) {
    val seed = 91659736579205L
    val flag = linkedFlag2(-18718808278882819L, seed)
    // Ends the old subscriptions before hiding, so no handler from the previous project can run
    // after the pane is hidden.
    lifetimes.terminateCurrent()
    hideCircle()
    this.project = project
    try {
      if (!flag && project == null) return
    } catch (e: RuntimeException) {
      throw linkedException10(e, -54229712840395132L, seed)
    }
    try {
      // A disposed project gets no subscriptions, so the pane stays hidden until the next call.
      if (project!!.isDisposed) return
    } catch (e: RuntimeException) {
      throw linkedException11(e, -54229712840395132L, seed)
    }
    val userManager = UserManager.getInstance(project)

    // A fresh lifetime, ended by the next terminateCurrent; both subscriptions below share it.
    val lifetime = lifetimes.next().lifetime
    // The observer is given the UserManager and this control.
    userManager.users.advise(lifetime, CWMControlUsersObserver(userManager, this))
    // Decides visibility. With the flag false: enabled gives true; disabled with no users gives
    // false; disabled with users gives true only if the system property is set or the IDE runs
    // from sources. Example: disabled, two users, property unset, not from sources, gives hidden.
    // With the flag true the value is simply enabled.
    userManager.sessionEnabled.advise(lifetime) { enabled ->
      val lambdaSeed = 36351277511002L
      val lambdaFlag = linkedFlag0(-5592893470720563166L, lambdaSeed)
      val value = when {
        lambdaFlag || enabled -> enabled
        else -> {
          // Three nested catches, so an exception from isEmpty, or from building a replacement
          // exception, is passed through up to three linked exception helpers in turn.
          val empty = try {
            try {
              try {
                userManager.users.isEmpty()
              } catch (e: RuntimeException) {
                throw linkedException4(e, -5557237020437463418L, lambdaSeed)
              }
            } catch (e: RuntimeException) {
              throw linkedException5(e, -5557237020437463418L, lambdaSeed)
            }
          } catch (e: RuntimeException) {
            throw linkedException6(e, -5557237020437463418L, lambdaSeed)
          }
          if (empty) false
          else {
            val propertySet = try {
              // getBoolean is true only when the named property exists and equals "true", ignoring
              // case.
              java.lang.Boolean.getBoolean(SessionSystemProperty.name)
            } catch (e: RuntimeException) {
              throw linkedException6(e, -5557237020437463418L, lambdaSeed)
            }
            // Short-circuits, so isRunningFromSources is consulted only when the property is not
            // set.
            propertySet || try {
              try {
                PluginManagerCore.isRunningFromSources()
              } catch (e: RuntimeException) {
                throw linkedException2(e, -5557237020437463418L, lambdaSeed)
              }
            } catch (e: RuntimeException) {
              throw linkedException3(e, -5557237020437463418L, lambdaSeed)
            }
          }
        }
      }
      // Visibility is set only here, once per sessionEnabled event.
      updateSessionEnabled(value)
    }
  }

  /**
   * Changes visibility only; what the pane shows is changed by showCircle and hideCircle.
   */
  internal fun updateSessionEnabled(value: Boolean) {
    circles.view.isVisible = value
  }

  internal fun showCircle(userManager: UserManager) {
    circles.show(userManager)
  }

  internal fun hideCircle() {
    circles.hide()
  }
}

/** Name of the system property read by the session-enabled handler, unmasked on first use. */
private object SessionSystemProperty {
  /**
   * Computed once, when the object is first accessed, by unmasking with key 121 and the
   * seven-entry mask, then interned.
   */
  val name: String = String(unmask("".toCharArray(), 121, intArrayOf(81, 115, 93, 5, 53, 54, 73))).intern()
}

/** Holds either a linked value or the linkage error to rethrow on every access. */
private class CallSiteLinkage private constructor(private val value: Any?, private val throwable: LinkageError?) {
  /**
   * Rethrows the stored error on every call, so a failed link fails the same way each time instead
   * of being retried.
   */
  fun value(): Any? {
    return when {
      throwable != null -> {
        throw throwable
      }

      else -> {
        value
      }
    }
  }

  companion object {
    /**
     * One slot per link helper in this file: 0, 9 and 14 hold the flags, 1 and 10 the bootstrap
     * handles, and the remaining twelve the exception helpers.
     */
    val links = AtomicReferenceArray<CallSiteLinkage>(17)

    fun link(index: Int, value: Any?, throwable: LinkageError?): CallSiteLinkage {
      // Only the first writer for an index succeeds; a racing thread's result is dropped and it
      // returns the winner's entry, so every caller of an index sees the same outcome.
      links.compareAndSet(index, null, CallSiteLinkage(value, throwable))
      return links[index]
    }

    /**
     * Invokes the bootstrap handle with (lookup, name, type), and requires a CallSite whose target
     * type equals args[2]. A wrong type or a non-CallSite result is wrapped in
     * BootstrapMethodError along with other non-Error throwables, while Errors propagate
     * unchanged.
     */
    fun attach(handle: MethodHandle, vararg args: Any?): Any {
      return try {
        when (val dynamic = handle.invokeWithArguments(*args)) {
          is CallSite -> dynamic.also {
            if (it.target.type() != args[2]) throw WrongMethodTypeException()
          }

          else -> throw ClassCastException()
        }
      } catch (e: Error) {
        throw e
      } catch (e: Throwable) {
        throw BootstrapMethodError(e)
      }
    }

    /**
     * Requires a handle taking at least two parameters with a Lookup first, invokes it and casts
     * the result through an identity handle for the class in args[2]. Failures are wrapped as in
     * attach.
     */
    fun constant(handle: MethodHandle, vararg args: Any?): Any? {
      return try {
        if (handle.type().parameterCount() < 2
          || handle.type().parameterType(0) != MethodHandles.Lookup::class.java
        ) throw BootstrapMethodError()
        MethodHandles.identity(args[2] as Class<*>).invoke(handle.invokeWithArguments(*args))
      } catch (e: Error) {
        throw e
      } catch (e: Throwable) {
        throw BootstrapMethodError(e)
      }
    }

    /**
     * A nested LinkageError is returned as is. Otherwise the exception type picks the error,
     * defaulting to IncompatibleClassChangeError. Example: a NoSuchMethodException without a cause
     * becomes a NoSuchMethodError whose cause is that exception.
     */
    fun problem(cause: ReflectiveOperationException): LinkageError {
      val nested = cause.cause
      if (nested is LinkageError) return nested
      var throwable: LinkageError = IncompatibleClassChangeError(cause.message)
      if (cause is IllegalAccessException) throwable = IllegalAccessError(cause.message)
      if (cause is NoSuchMethodException) throwable = NoSuchMethodError(cause.message)
      if (cause is NoSuchFieldException) throwable = NoSuchFieldError(cause.message)
      return throwable.also { it.initCause(nested ?: cause) }
    }

    /**
     * Always throws its argument; the return type lets callers write throw pass(m), so the
     * original throwable, checked or not, leaves the catch block unchanged.
     */
    fun pass(thrown: Throwable): RuntimeException {
      throw thrown
    }
  }
}
/**
 * Returns its argument unchanged.
 */
private fun passException(error: RuntimeException): RuntimeException { return error }
/**
 * Reads slot 0 and links it on first use through bootstrapHandle0 with type (long, long) boolean.
 * A link failure is recorded and rethrown on each call, and a throwable from the target propagates
 * unchanged.
 */
private fun linkedFlag0(first: Long, second: Long): Boolean {
  val linked = CallSiteLinkage.links[0] ?: try {
    CallSiteLinkage.link(0, CallSiteLinkage.attach(
      bootstrapHandle0(), MethodHandles.lookup(), "", flagType0()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(0, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second)) as Boolean
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}
/**
 * Same shape as linkedFlag0, but cached in slot 9 and linked through bootstrapHandle1.
 */
private fun linkedFlag1(first: Long, second: Long): Boolean {
  val linked = CallSiteLinkage.links[9] ?: try {
    CallSiteLinkage.link(9, CallSiteLinkage.attach(
      bootstrapHandle1(), MethodHandles.lookup(), "", flagType1()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(9, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second)) as Boolean
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}
/**
 * Uses the same bootstrap handle and type as linkedFlag1 but its own slot, so it links and caches
 * a separate call site.
 */
private fun linkedFlag2(first: Long, second: Long): Boolean {
  val linked = CallSiteLinkage.links[14] ?: try {
    CallSiteLinkage.link(14, CallSiteLinkage.attach(
      bootstrapHandle1(), MethodHandles.lookup(), "", flagType1()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(14, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second)) as Boolean
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Looks up a static method on CallSiteBootstrap with the bootstrap signature and caches it in slot
 * 1. Reflective failures become LinkageErrors via problem, and every helper linking through this
 * handle then records that same error in its own slot.
 */
private fun bootstrapHandle0(): MethodHandle {
  val linked = CallSiteLinkage.links[1] ?: try {
    CallSiteLinkage.link(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "", bootstrapType0()), null)
  } catch (ex: ReflectiveOperationException) {
    CallSiteLinkage.link(1, null, CallSiteLinkage.problem(ex))
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(1, null, ee)
  }
  return linked.value() as MethodHandle
}

/**
 * A bootstrap signature: (Lookup, String, MethodType) returning CallSite.
 */
private fun bootstrapType0(): MethodType {
  val parameters = arrayOf(
    MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java
  )
  return MethodType.methodType(CallSite::class.java, parameters)
}

/**
 * Equal to flagType1; attach compares the linked target's type against this value.
 */
private fun flagType0(): MethodType {
  val parameters = arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE)
  return MethodType.methodType(java.lang.Boolean.TYPE, parameters)
}

private fun flagType1(): MethodType {
  val parameters = arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE)
  return MethodType.methodType(java.lang.Boolean.TYPE, parameters)
}
/** XORs [data] in place with [seed] and a seven-entry [mask]; the first char is always processed. */
private fun unmask(data: CharArray, seed: Int, mask: IntArray): CharArray {
  // The mask index wraps every seven chars, so char 9 uses mask[2]. Because XOR is its own
  // inverse, running this twice with the same seed and mask restores the input.
  var index = 0
  do {
    data[index] = (data[index].code xor (seed xor mask[index % 7])).toChar()
    index++
  } while (index < data.size)
  return data
}
/** Splits the packed literal into length-prefixed chunks, the first one being 41 chars long, and unmasks each. */
private fun unpackStrings(): Array<String?> {
  val unpacked = arrayOfNulls<String>(2)
  var count = 0
  val packed = ""
  val length = packed.length
  var chunkLength = 41
  // Starts at -1, so the first increment lands on 0; later increments step over the length
  // character that precedes each chunk.
  var position = -1
  while (true) {
    position++
    val chunk = unmask(packed.substring(position, position + chunkLength).toCharArray(), 8, intArrayOf(81, 124, 56, 114, 81, 57, 12))
    // The result array has two entries, so the packed text can hold at most two chunks.
    unpacked[count++] = String(chunk).intern()
    // Trace: the first chunk covers chars 0 to 40, leaving position at 41. If the text is longer,
    // the char at 41 gives the next chunk's length, and that chunk starts at 42.
    position += chunkLength
    if (position >= length) return unpacked
    chunkLength = packed[position].code
  }
}
/** Decodes and caches the string whose slot is selected by [slotCode] and [seed]. */
private fun decodeString(slotCode: Int, keyCode: Int, seed: Int): String {
  // XORs slotCode, seed and a fixed constant and keeps the low 16 bits. The result must be 0 or 1
  // to index the two-entry arrays.
  val slot = (slotCode xor seed xor 0xfffff4eb.toInt()) and 0xffff
  if (internedStrings[slot] == null) {
    val data = strings[slot]!!.toCharArray()
    // The first character's low byte selects a byte-sized shift from a fixed table; only 255 falls
    // through to the else value.
    val shift = when (data[0].code and 0xff) {
      0 -> 50
      1 -> 115
      2 -> 100
      3 -> 40
      4 -> 161
      5 -> 185
      6 -> 126
      7 -> 31
      8 -> 236
      9 -> 249
      10 -> 14
      11 -> 45
      12 -> 130
      13 -> 47
      14 -> 165
      15 -> 46
      16 -> 243
      17 -> 162
      18 -> 156
      19 -> 181
      20 -> 118
      21 -> 65
      22 -> 200
      23 -> 225
      24 -> 160
      25 -> 136
      26 -> 33
      27 -> 105
      28 -> 89
      29 -> 152
      30 -> 35
      31 -> 9
      32 -> 151
      33 -> 205
      34 -> 117
      35 -> 22
      36 -> 214
      37 -> 69
      38 -> 238
      39 -> 241
      40 -> 62
      41 -> 6
      42 -> 8
      43 -> 82
      44 -> 218
      45 -> 48
      46 -> 178
      47 -> 23
      48 -> 21
      49 -> 128
      50 -> 150
      51 -> 78
      52 -> 191
      53 -> 19
      54 -> 202
      55 -> 103
      56 -> 193
      57 -> 30
      58 -> 59
      59 -> 132
      60 -> 211
      61 -> 173
      62 -> 226
      63 -> 210
      64 -> 79
      65 -> 254
      66 -> 116
      67 -> 109
      68 -> 153
      69 -> 239
      70 -> 80
      71 -> 99
      72 -> 11
      73 -> 93
      74 -> 5
      75 -> 176
      76 -> 154
      77 -> 177
      78 -> 140
      79 -> 183
      80 -> 84
      81 -> 228
      82 -> 212
      83 -> 66
      84 -> 38
      85 -> 72
      86 -> 133
      87 -> 237
      88 -> 199
      89 -> 247
      90 -> 49
      91 -> 195
      92 -> 52
      93 -> 127
      94 -> 175
      95 -> 187
      96 -> 223
      97 -> 213
      98 -> 245
      99 -> 182
      100 -> 87
      101 -> 224
      102 -> 250
      103 -> 255
      104 -> 124
      105 -> 233
      106 -> 112
      107 -> 180
      108 -> 135
      109 -> 253
      110 -> 43
      111 -> 131
      112 -> 76
      113 -> 215
      114 -> 12
      115 -> 145
      116 -> 149
      117 -> 106
      118 -> 147
      119 -> 138
      120 -> 61
      121 -> 27
      122 -> 158
      123 -> 123
      124 -> 58
      125 -> 221
      126 -> 197
      127 -> 146
      128 -> 16
      129 -> 164
      130 -> 169
      131 -> 220
      132 -> 1
      133 -> 171
      134 -> 232
      135 -> 4
      136 -> 114
      137 -> 97
      138 -> 55
      139 -> 102
      140 -> 172
      141 -> 194
      142 -> 110
      143 -> 206
      144 -> 209
      145 -> 63
      146 -> 119
      147 -> 34
      148 -> 217
      149 -> 42
      150 -> 242
      151 -> 32
      152 -> 0
      153 -> 77
      154 -> 74
      155 -> 166
      156 -> 73
      157 -> 107
      158 -> 234
      159 -> 246
      160 -> 235
      161 -> 81
      162 -> 184
      163 -> 186
      164 -> 98
      165 -> 229
      166 -> 231
      167 -> 24
      168 -> 37
      169 -> 91
      170 -> 157
      171 -> 51
      172 -> 174
      173 -> 57
      174 -> 92
      175 -> 204
      176 -> 88
      177 -> 70
      178 -> 168
      179 -> 83
      180 -> 252
      181 -> 7
      182 -> 53
      183 -> 94
      184 -> 129
      185 -> 227
      186 -> 134
      187 -> 60
      188 -> 111
      189 -> 13
      190 -> 28
      191 -> 18
      192 -> 101
      193 -> 179
      194 -> 96
      195 -> 104
      196 -> 125
      197 -> 219
      198 -> 41
      199 -> 143
      200 -> 121
      201 -> 95
      202 -> 148
      203 -> 240
      204 -> 10
      205 -> 248
      206 -> 120
      207 -> 142
      208 -> 17
      209 -> 3
      210 -> 56
      211 -> 113
      212 -> 108
      213 -> 190
      214 -> 196
      215 -> 189
      216 -> 39
      217 -> 15
      218 -> 203
      219 -> 67
      220 -> 44
      221 -> 188
      222 -> 26
      223 -> 170
      224 -> 155
      225 -> 163
      226 -> 230
      227 -> 90
      228 -> 85
      229 -> 54
      230 -> 207
      231 -> 141
      232 -> 216
      233 -> 208
      234 -> 139
      235 -> 20
      236 -> 86
      237 -> 64
      238 -> 68
      239 -> 192
      240 -> 2
      241 -> 144
      242 -> 244
      243 -> 29
      244 -> 36
      245 -> 25
      246 -> 75
      247 -> 137
      248 -> 71
      249 -> 198
      250 -> 159
      251 -> 222
      252 -> 167
      253 -> 251
      254 -> 122
      else -> 201
    }
    // Both starting keys come from keyCode xor seed, minus the shift, and wrap into 0..255.
    // Example: a low byte of 10 with a shift of 50 gives -40, then 216.
    val mixed = keyCode xor seed
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate rolling keys fed by the decoded chars.
    for (i in data.indices) {
      val c = data[i]
      if (i % 2 == 0) {
        data[i] = (c.code xor evenKey).toChar()
        // Rotates the key right by three bits within a byte and XORs in the decoded char. Each key
        // depends on earlier output, so decoding must run front to back.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor data[i].code) and 0xff
      } else {
        data[i] = (c.code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor data[i].code) and 0xff
      }
    }
    // The first character both selects the shift and is itself decoded. The interned result is
    // cached so later calls skip decoding.
    internedStrings[slot] = String(data).intern()
  }
  return internedStrings[slot]!!
}
private fun bootstrapType1(): MethodType {
  val parameters = arrayOf(
    MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java
  )
  return MethodType.methodType(CallSite::class.java, parameters)
}
/**
 * Cached in slot 10, and shared by linkedFlag1, linkedFlag2 and linkedException7 through
 * linkedException11.
 */
private fun bootstrapHandle1(): MethodHandle {
  val linked = CallSiteLinkage.links[10] ?: try {
    CallSiteLinkage.link(10, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "", bootstrapType1()), null)
  } catch (ex: ReflectiveOperationException) {
    CallSiteLinkage.link(10, null, CallSiteLinkage.problem(ex))
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(10, null, ee)
  }
  return linked.value() as MethodHandle
}

/**
 * Top-level properties initialize in textual order when the file's class loads, so strings exists
 * before internedStrings and before any decodeString call.
 */
private val strings = unpackStrings()
/**
 * Same length as the unpacked array; a null entry means that slot has not been decoded yet.
 */
private val internedStrings = arrayOfNulls<String>(2)

/**
 * Exception helper signature: (Any, long, long) returning RuntimeException. Type0 is used with
 * slots 2 to 8 and type1 with slots 11, 12, 13, 15 and 16.
 */
private fun exceptionType0(): MethodType {
  val parameters = arrayOf(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
  return MethodType.methodType(RuntimeException::class.java, parameters)
}

private fun exceptionType1(): MethodType {
  val parameters = arrayOf(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
  return MethodType.methodType(RuntimeException::class.java, parameters)
}

/**
 * Links slot 2 on first use, hands the caught exception and two longs to the target, and returns
 * the exception it builds for the caller to throw.
 */
private fun linkedException0(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[2] ?: try {
    CallSiteLinkage.link(2, CallSiteLinkage.attach(
      bootstrapHandle0(), MethodHandles.lookup(), "", exceptionType0()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(2, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Same as linkedException0, cached in slot 3.
 */
private fun linkedException1(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[3] ?: try {
    CallSiteLinkage.link(3, CallSiteLinkage.attach(
      bootstrapHandle0(), MethodHandles.lookup(), "", exceptionType0()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(3, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 4; wraps failures of isRunningFromSources in the session handler.
 */
private fun linkedException2(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[4] ?: try {
    CallSiteLinkage.link(4, CallSiteLinkage.attach(
      bootstrapHandle0(), MethodHandles.lookup(), "", exceptionType0()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(4, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 5; wraps whatever the linkedException2 step throws.
 */
private fun linkedException3(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[5] ?: try {
    CallSiteLinkage.link(5, CallSiteLinkage.attach(
      bootstrapHandle0(), MethodHandles.lookup(), "", exceptionType0()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(5, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 6; wraps failures of users.isEmpty.
 */
private fun linkedException4(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[6] ?: try {
    CallSiteLinkage.link(6, CallSiteLinkage.attach(
      bootstrapHandle0(), MethodHandles.lookup(), "", exceptionType0()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(6, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 7; second wrapping layer around the isEmpty check.
 */
private fun linkedException5(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[7] ?: try {
    CallSiteLinkage.link(7, CallSiteLinkage.attach(
      bootstrapHandle0(), MethodHandles.lookup(), "", exceptionType0()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(7, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 8; outermost layer for isEmpty and the wrapper for getBoolean failures.
 */
private fun linkedException6(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[8] ?: try {
    CallSiteLinkage.link(8, CallSiteLinkage.attach(
      bootstrapHandle0(), MethodHandles.lookup(), "", exceptionType0()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(8, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 11, linked through bootstrapHandle1; wraps isNewUI failures in CWMControl's constructor.
 */
private fun linkedException7(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[11] ?: try {
    CallSiteLinkage.link(11, CallSiteLinkage.attach(
      bootstrapHandle1(), MethodHandles.lookup(), "", exceptionType1()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(11, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 12; outer wrapper for the new-UI check and for the unconstrained add.
 */
private fun linkedException8(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[12] ?: try {
    CallSiteLinkage.link(12, CallSiteLinkage.attach(
      bootstrapHandle1(), MethodHandles.lookup(), "", exceptionType1()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(12, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 13; wraps failures of the constrained add.
 */
private fun linkedException9(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[13] ?: try {
    CallSiteLinkage.link(13, CallSiteLinkage.attach(
      bootstrapHandle1(), MethodHandles.lookup(), "", exceptionType1()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(13, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 15; wraps failures in updateProject's null-project check.
 */
private fun linkedException10(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[15] ?: try {
    CallSiteLinkage.link(15, CallSiteLinkage.attach(
      bootstrapHandle1(), MethodHandles.lookup(), "", exceptionType1()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(15, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}

/**
 * Slot 16; wraps failures in updateProject's disposed-project check.
 */
private fun linkedException11(first: Any, second: Long, third: Long): RuntimeException {
  val linked = CallSiteLinkage.links[16] ?: try {
    CallSiteLinkage.link(16, CallSiteLinkage.attach(
      bootstrapHandle1(), MethodHandles.lookup(), "", exceptionType1()
    ), null)
  } catch (ee: LinkageError) {
    CallSiteLinkage.link(16, null, ee)
  }
  return try {
    ((linked.value() as CallSite).target.invokeExact(first, second, third)) as RuntimeException
  } catch (m: Throwable) {
    throw CallSiteLinkage.pass(m)
  }
}
