/*
 * Applies device-management policy from a PolicyStore to the device through DevicePolicyManager,
 * next to a set of unrelated static helpers for collection growth, camera choice, cursor columns,
 * futures, string formatting, grid sampling and provisioning extras. enforceAllPolicies is the
 * entry point: it runs only for a device or profile owner and walks the policy sections in a fixed
 * order, calling the other enforce methods, each guarded by its own catch so one failing section
 * does not stop the rest. Several sections compare the current policy string with the value
 * recorded by setApplied and skip work when nothing changed, unless forceUpdate is set. Failures
 * are logged through AgentLogger, and some are also handed to an AgentTask together with a stack
 * trace. Many calls are further gated on device-owner status and on the SDK level.
 */
package app.policy

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.ActivityOptions
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.hardware.Camera
import android.media.AudioManager
import android.net.ProxyInfo
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Trace
import android.os.UserManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.telephony.data.ApnSetting
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import agent.task.PolicyEnforcer as AgentHandler
import agent.task.AgentTask
import androidx.core.content.ContextCompat
import app.agentutil.DeviceUtils3
import app.agentutil.PackageUtils
import admin.DeviceAdminHelper
import admin.DeviceAdminHelper.isDeviceOwner
import admin.DeviceAdminHelper.isDeviceOwnerManaged
import app.common.PolicyStore
import app.compat.ManagedPlayTask
import app.compat.PolicyApiCompat
import app.integrity.AgentLogger
import com.zenroren.device.admin.DeviceAdminPolicy
import com.zenroren.device.agent.PolicyHelper
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.NotFoundException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.PerspectiveTransform
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import support.Callback
import wipe.DeviceWiper
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Pattern

abstract class PolicyEnforcer : Callback {
    companion object {
        /**
         * Computes a backing-array size that is at least minCapacity, normally growing by about
         * half plus one. Example: oldCapacity 4 gives 4 + 2 + 1 = 7; if minCapacity is 10, then 7
         * is too small, so the code takes highestOneBit(9) = 8 and shifts it to 16. Overflowing
         * arithmetic is clamped to Integer.MAX_VALUE, so the result is never negative.
         */
        @JvmStatic
        fun expandedCapacity(oldCapacity: Int, minCapacity: Int): Int {
            // A negative minCapacity means the caller's required size has already wrapped past
            // Integer.MAX_VALUE, so no array could hold it; this is reported as an AssertionError
            // rather than returned.
            if (minCapacity < 0) {
                throw AssertionError("cannot store more than MAX_VALUE elements")
            }
            // The extra + 1 makes growth happen even from 0 or 1: oldCapacity 0 gives 1, and
            // oldCapacity 1 gives 1 + 0 + 1 = 2.
            var newCapacity = oldCapacity + (oldCapacity shr 1) + 1
            if (newCapacity < minCapacity) {
                // Subtracting one before highestOneBit leaves exact powers of two unchanged:
                // minCapacity 16 gives highestOneBit(15) = 8, shifted to 16 rather than 32;
                // minCapacity 17 gives 16 shifted to 32.
                newCapacity = Integer.highestOneBit(minCapacity - 1) shl 1
            }
            // Both the 1.5x step and the power-of-two shift can overflow to a negative int for
            // very large inputs; a negative result is replaced by MAX_VALUE so the caller still
            // gets a usable upper bound.
            return if (newCapacity < 0) Integer.MAX_VALUE else newCapacity
        }

        /**
         * Chooses a camera id. It returns -1 when the device has no cameras or when an explicit,
         * non-negative id is out of range; for a negative request it returns the first back-facing
         * camera and falls back to 0 when none faces back. Example with two front cameras: a
         * request of -1 runs the search to 2, which is not below the count, and since the request
         * was not explicit the result is 0; a request of 5 gives -1; a request of 1 gives 1
         * without any search.
         */
        @JvmStatic
        fun selectCameraId(requestedId: Int): Int {
            val numberOfCameras = Camera.getNumberOfCameras()
            // With zero cameras even a negative request returns -1, so callers must treat -1 as
            // "no camera" rather than use it as an index.
            if (numberOfCameras == 0) {
                android.util.Log.w("y0.j0", "No cameras!")
                return -1
            }
            var cameraId = requestedId
            val explicitRequest = cameraId >= 0
            // A negative requestedId means no preference, and that is the only case in which the
            // facing of each camera is inspected.
            if (!explicitRequest) {
                // Pick the first back-facing camera
                cameraId = 0
                while (cameraId < numberOfCameras) {
                    val info = Camera.CameraInfo()
                    Camera.getCameraInfo(cameraId, info)
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        break
                    }
                    cameraId++
                }
            }
            // After the search, cameraId equals numberOfCameras exactly when no back-facing camera
            // was found; for an explicit id this same comparison is the range check.
            if (cameraId < numberOfCameras) {
                return cameraId
            }
            if (explicitRequest) {
                return -1
            }
            return 0
        }

        /**
         * Returns the index of a named cursor column or throws IllegalArgumentException. The
         * message lists the cursor's column names to make the mismatch visible; if even reading
         * those names fails, that failure is logged and "unknown" is shown instead, so the
         * exception thrown is still the missing-column one.
         */
        @JvmStatic
        fun getColumnIndexOrThrow(c: Cursor, name: String): Int {
            val index = findColumnIndex(c, name)
            if (index >= 0) {
                return index
            }
            // Collecting names is guarded separately because it runs only on the error path and
            // must not replace the real error with a different one.
            val availableColumns = try {
                c.columnNames.joinToString()
            } catch (e: Exception) {
                android.util.Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", e)
                "unknown"
            }
            throw IllegalArgumentException("column '$name' does not exist. Available columns: $availableColumns")
        }

        /**
         * Tries three spellings in turn and returns -1 when none matches: the bare name, the name
         * wrapped in backticks, and, on API 25 and lower, a column whose name ends with ".name",
         * or ends with ".name`" when it starts with a backtick. Only the first matching column is
         * returned.
         */
        private fun findColumnIndex(c: Cursor, name: String): Int {
            var index = c.getColumnIndex(name)
            if (index >= 0) {
                return index
            }
            // A column declared with backticks can be reported with them, so "`id`" is tried as a
            // second exact match before any suffix search.
            index = c.getColumnIndex("`$name`")
            if (index >= 0) {
                return index
            }
            // The empty-name check stops the suffix test from matching any column that merely ends
            // with a dot.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && name.length != 0) {
                // Older SQLite versions may report columns with a table prefix
                val columnNames = c.columnNames
                val suffix = ".$name"
                val backtickSuffix = ".$name`"
                for ((columnIndex, columnName) in columnNames.withIndex()) {
                    // The length guard requires room for the dot and at least one prefix
                    // character. Example for name "id": the column "t.id" has length 4, passes,
                    // and ends with ".id", so its index is returned; "`t.id`" passes through the
                    // backtick branch because it starts with a backtick and ends with ".id`".
                    if (columnName.length >= name.length + 2) {
                        if (columnName.endsWith(suffix)) {
                            return columnIndex
                        }
                        if (columnName[0] == '`' && columnName.endsWith(backtickSuffix)) {
                            return columnIndex
                        }
                    }
                }
            }
            return -1
        }

        /**
         * Returns the value of a future that must already be complete, and throws
         * IllegalStateException otherwise. Because the future is done, get does not wait, but it
         * still throws InterruptedException when the thread's interrupt flag is set; the loop
         * swallows that, retries, and sets the flag again in finally so the interrupt is not lost.
         * ExecutionException and cancellation raised by get pass to the caller.
         */
        @JvmStatic
        @Throws(ExecutionException::class)
        fun <V : Any> getDone(future: ListenableFuture<V>): V {
            // The check happens before any get call, so a pending future is rejected immediately
            // instead of blocking the thread.
            if (!future.isDone) {
                throw IllegalStateException(lenientFormat("Future was expected to be done: %s", future))
            }
            // Records whether any get call was interrupted, so the flag is restored exactly once,
            // after the value is obtained or an exception leaves the loop.
            var interrupted = false
            try {
                while (true) {
                    try {
                        return future.get()
                    } catch (e: InterruptedException) {
                        interrupted = true
                    }
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
            }
        }

        /**
         * Despite logging in its fallback, this method rethrows for InvocationTargetException: a
         * RuntimeException cause is thrown as it is, and any other cause, including an Error or a
         * null cause, is wrapped in a new RuntimeException. Every other exception type is only
         * logged at verbose level with the method name and is otherwise ignored.
         */
        @JvmStatic
        fun logReflectionFailure(methodName: String, e: Exception) {
            if (e is java.lang.reflect.InvocationTargetException) {
                when (val cause = e.cause) {
                    is RuntimeException -> throw cause
                    else -> throw RuntimeException(cause)
                }
            } else {
                android.util.Log.v("Trace", "Unable to call $methodName via reflection", e)
            }
        }

        /**
         * Formats a template by filling "%s" placeholders in order and never throws on a bad
         * argument. Each argument is first turned into text: null becomes "null", and a toString
         * that throws becomes "<ClassName@hexhash threw ExceptionClass>" after a warning is
         * logged. Surplus arguments are appended in square brackets and surplus placeholders stay
         * literal. Examples: ("a %s b %s", 1) gives "a 1 b %s"; ("x %s", 1, 2) gives "x 1 [2]";
         * ("none", 7) gives "none [7]".
         */
        @JvmStatic
        fun lenientFormat(template: String, vararg args: Any?): String {
            // The vararg array is reused to hold the stringified values, so each element is
            // replaced in place before formatting starts.
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            for (i in values.indices) {
                val arg = values[i]
                values[i] = if (arg == null) {
                    "null"
                } else {
                    try {
                        arg.toString()
                    } catch (e: Exception) {
                        // The fallback text uses the class name and identity hash, which need no
                        // call into the failing object, so producing it cannot throw again.
                        val objectToString = arg.javaClass.name + '@' + Integer.toHexString(System.identityHashCode(arg))
                        Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for $objectToString", e)
                        "<" + objectToString + " threw " + e.javaClass.name + ">"
                    }
                }
            }
            // Reserves the template length plus 16 characters per argument as a size estimate; the
            // builder grows if the real text is longer.
            val builder = StringBuilder(template.length + 16 * values.size)
            var templateStart = 0
            var i = 0
            while (i < values.size) {
                // Only the exact two-character sequence "%s" is recognised; other percent
                // sequences such as "%d" are copied unchanged as template text.
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(values[i])
                // Moving two characters past the match skips the "%s" just consumed, so the next
                // search starts after it.
                templateStart = placeholderStart + 2
                i++
            }
            // The template tail after the last used placeholder is always copied, whether the loop
            // stopped for lack of arguments or for lack of placeholders.
            builder.append(template, templateStart, template.length)
            // i below values.size means more arguments than placeholders; the rest go into a
            // bracketed list separated by ", ".
            if (i < values.size) {
                builder.append(" [")
                builder.append(values[i])
                for (j in i + 1 until values.size) {
                    builder.append(", ")
                    builder.append(values[j])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        /**
         * Alternates characters from the two strings, starting with input, which must be as long
         * as other or exactly one character longer; any other difference throws
         * IllegalArgumentException. Examples: "ace" and "bd" give "abcde"; "ab" and "cd" give
         * "acbd"; "a" and "" give "a".
         */
        @JvmStatic
        fun interleave(
            input: String,
            other: String
        ): String {
            val bump = input.length - other.length
            // Only 0 and 1 pass: "ab" with "abc" gives -1 and "abcd" with "ab" gives 2, and both
            // are rejected before any output is built.
            require(bump == 0 || bump == 1) { "Invalid input received" }
            val builder = StringBuilder(input.length + other.length)
            for (i in 0 until input.length) {
                builder.append(input[i])
                // When input is one longer, its last character has no partner in other and is
                // appended alone.
                if (other.length > i) {
                    builder.append(other[i])
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun onCreateInputConnection(connection: InputConnection?, info: EditorInfo, view: TextView) {
            if (connection != null && info.hintText == null) {
                var parent = view.parent
                while (parent is View) {
                    parent = parent.getParent()
                }
            }
        }

        /**
         * Parses provisioning JSON into a map of sixteen fixed keys, each defaulting to an empty
         * string when absent. If the object contains the admin-extras-bundle key, that nested
         * object is read instead of the top level. The call throws JSONException on malformed text
         * or when that key holds something other than an object. saveProvisioningExtras persists
         * the same key set.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parseProvisioningExtras(json: String): HashMap<String, String> {
            val map = HashMap<String, String>()
            var extras = JSONObject(json)
            // Accepting both shapes lets the same parser read the full provisioning extras or just
            // the admin bundle already extracted from them.
            if (extras.has("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE")) {
                extras = extras.getJSONObject("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE")
            }
            // optString turns non-string JSON values into text, so a numeric "custid" of 42 comes
            // back as "42"; keys not in this list are ignored.
            map["enrollment-type"] = extras.optString("enrollment-type", "")
            map["enrollment-method"] = extras.optString("enrollment-method", "")
            map["custid"] = extras.optString("custid", "")
            map["nodeid"] = extras.optString("nodeid", "")
            map["agentid"] = extras.optString("agentid", "")
            map["groupname"] = extras.optString("groupname", "")
            map["displaynametype"] = extras.optString("displaynametype", "")
            map["useremail"] = extras.optString("useremail", "")
            map["username"] = extras.optString("username", "")
            map["loginid"] = extras.optString("loginid", "")
            map["password"] = extras.optString("password", "")
            map["serverurl"] = extras.optString("serverurl", "")
            map["platform"] = extras.optString("platform", "")
            map["timestamp"] = extras.optString("timestamp", "")
            map["generatedby"] = extras.optString("generatedby", "")
            map["notes"] = extras.optString("notes", "")
            return map
        }

        /**
         * Samples a dimensionX by dimensionY grid from image by mapping each cell centre through
         * transform and reading the pixel it lands on. For each row, points holds x,y pairs: for
         * dimensionX 3 that is [0.5, y+0.5, 1.5, y+0.5, 2.5, y+0.5]. After transforming, points
         * lying one pixel outside the image are pulled onto the edge, points further out throw
         * NotFoundException, and any read outside the image also ends as NotFoundException. Output
         * bit (column, y) is set when the sampled pixel is set.
         */
        @JvmStatic
        @Throws(NotFoundException::class)
        fun sampleGrid(image: BitMatrix, dimensionX: Int, dimensionY: Int, transform: PerspectiveTransform): BitMatrix {
            // A zero or negative dimension cannot describe a grid, so it is reported as not found
            // instead of producing an empty matrix.
            if (dimensionX <= 0 || dimensionY <= 0) {
                throw NotFoundException.getNotFoundInstance()
            }
            val bits = BitMatrix(dimensionX, dimensionY)
            // Two floats per column: even indices hold x and odd indices hold y, so the array
            // length is twice dimensionX.
            val max = 2 * dimensionX
            val points = FloatArray(max)
            for (y in 0 until dimensionY) {
                val rowValue = y + 0.5f
                var x = 0
                while (x < max) {
                    // Integer division x / 2 turns the pair offset into the column index, and
                    // adding 0.5 aims at the cell centre; offsets 0, 2 and 4 give 0.5, 1.5 and
                    // 2.5.
                    points[x] = (x / 2) + 0.5f
                    points[x + 1] = rowValue
                    x += 2
                }
                // transformPoints overwrites the array in place with image coordinates, which is
                // why the source coordinates are rebuilt for each row.
                transform.transformPoints(points)

                // Nudge points that fall just outside the image back inside, starting from both ends
                val width = image.width
                val height = image.height
                var nudged = true
                val maxOffset = max - 1
                var offset = 0
                // The forward pass stops at the first point that needed no adjustment, so only a
                // run of edge-touching points at the start is corrected; the backward pass from
                // the end does the same for the other side. Points in the middle are left to the
                // bounds handling at read time.
                while (offset < maxOffset && nudged) {
                    val px = points[offset].toInt()
                    val py = points[offset + 1].toInt()
                    // A truncated coordinate of -1, or exactly width or height, is the only
                    // out-of-range value tolerated; anything beyond means the grid lands well
                    // outside the image.
                    if (px < -1 || px > width || py < -1 || py > height) {
                        throw NotFoundException.getNotFoundInstance()
                    }
                    // Cleared before the checks so the loop continues only while the current point
                    // actually needed a correction.
                    nudged = false
                    if (px == -1) {
                        points[offset] = 0.0f
                        nudged = true
                    } else if (px == width) {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (py == -1) {
                        points[offset + 1] = 0.0f
                        nudged = true
                    } else if (py == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset += 2
                }
                // Reset so the backward pass always checks at least its first point, however the
                // forward pass ended.
                nudged = true
                // max - 2 is the x index of the last pair, so the backward pass starts at the
                // rightmost column.
                offset = max - 2
                while (offset >= 0 && nudged) {
                    val px = points[offset].toInt()
                    val py = points[offset + 1].toInt()
                    if (px < -1 || px > width || py < -1 || py > height) {
                        throw NotFoundException.getNotFoundInstance()
                    }
                    nudged = false
                    if (px == -1) {
                        points[offset] = 0.0f
                        nudged = true
                    } else if (px == width) {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (py == -1) {
                        points[offset + 1] = 0.0f
                        nudged = true
                    } else if (py == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset -= 2
                }

                // Reading uses the corrected coordinates; the transform is not applied again.
                x = 0
                while (x < max) {
                    try {
                        // Coordinates are truncated rather than rounded, so 3.9 reads pixel 3.
                        if (image.get(points[x].toInt(), points[x + 1].toInt())) {
                            bits.set(x / 2, y)
                        }
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        // A point still out of bounds surfaces here as an array error and is
                        // turned into the same not-found result as the explicit checks above.
                        throw NotFoundException.getNotFoundInstance()
                    }
                    x += 2
                }
            }
            return bits
        }

        /**
         * Writes the provisioning map into default shared preferences under the same sixteen keys
         * parseProvisioningExtras produces, storing missing entries as empty strings, and sets the
         * zero-touch provisioning flag to true. apply commits asynchronously: readers in this
         * process see the values at once, while the disk write may finish later.
         */
        @JvmStatic
        fun saveProvisioningExtras(activity: Activity, map: HashMap<String, String>, enrollmentType: String) {
            val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
            // getOrDefault keeps missing keys from writing null, so every key exists afterwards
            // even when the map came from another source.
            editor.putString("enrollment-type", map.getOrDefault("enrollment-type", ""))
            editor.putString("enrollment-method", map.getOrDefault("enrollment-method", ""))
            editor.putString("custid", map.getOrDefault("custid", ""))
            editor.putString("loginid", map.getOrDefault("loginid", ""))
            editor.putString("password", map.getOrDefault("password", ""))
            editor.putString("nodeid", map.getOrDefault("nodeid", ""))
            editor.putString("agentid", map.getOrDefault("agentid", ""))
            editor.putString("groupname", map.getOrDefault("groupname", ""))
            editor.putString("displaynametype", map.getOrDefault("displaynametype", ""))
            editor.putString("serverurl", map.getOrDefault("serverurl", ""))
            editor.putString("useremail", map.getOrDefault("useremail", ""))
            editor.putString("username", map.getOrDefault("username", ""))
            editor.putString("platform", map.getOrDefault("platform", ""))
            editor.putString("timestamp", map.getOrDefault("timestamp", ""))
            editor.putString("generatedby", map.getOrDefault("generatedby", ""))
            editor.putString("notes", map.getOrDefault("notes", ""))
            // The flag is set to true on every call; this method never writes false.
            editor.putBoolean("zero-touch-provisioning", true)
            // Written a second time on the same editor, so the enrollmentType argument replaces
            // the value taken from the map at the top.
            editor.putString("enrollment-type", enrollmentType)
            editor.apply()
        }

        /**
         * Limits a name to its first 127 characters: a 200-character name keeps characters 0 to
         * 126, and anything of 127 or fewer is returned unchanged.
         */
        @JvmStatic
        fun truncateSectionName(name: String): String {
            if (name.length <= 127) {
                return name
            }
            return name.substring(0, 127)
        }

        /**
         * On API 28 and later, builds the lock-task feature mask from six "Kiosk Mode" flags and
         * applies it for the admin component; earlier releases are skipped. With stored defaults,
         * home, overview, power menu, system info and notifications are on and keyguard is off,
         * giving HOME | OVERVIEW | NOTIFICATIONS | GLOBAL_ACTIONS | SYSTEM_INFO. The platform
         * rejects OVERVIEW or NOTIFICATIONS without HOME; such a rejection, like any other
         * failure, is caught and logged through ErrorLogger without reaching the caller.
         */
        @JvmStatic
        fun enforceLockTaskFeatures(context: Context, internalStore: PolicyStore) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val adminComponent = ComponentName(context, DeviceAdminPolicy::class.java)
                val enableHomeButton = internalStore.getBoolean("Kiosk Mode", "HomeButton", true)
                val enableOverviewButton = internalStore.getBoolean("Kiosk Mode", "OverviewButton", true)
                val enablePowerButton = internalStore.getBoolean("Kiosk Mode", "PowerButton", true)
                val enableSystemInfo = internalStore.getBoolean("Kiosk Mode", "SystemInfo", true)
                val enableNotifications = internalStore.getBoolean("Kiosk Mode", "Notifications", true)
                // Keyguard is the only feature that defaults to off, so it is added only when
                // explicitly enabled.
                val enableLockTaskKeyguard = internalStore.getBoolean("Kiosk Mode", "LockTaskKeyguard", false)

                // Each key sets one bit.
                var flags = DevicePolicyManager.LOCK_TASK_FEATURE_NONE

                if (enableHomeButton) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                if (enableOverviewButton) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW
                if (enableNotifications) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS
                if (enablePowerButton) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                if (enableSystemInfo) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                if (enableLockTaskKeyguard) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD

                // The catch keeps a rejected mask from aborting the remaining kiosk settings in
                // enforceAllPolicies.
                try {
                    devicePolicyManager.setLockTaskFeatures(adminComponent, flags)
                } catch (e: Throwable) {
                    androidx.concurrent.futures.ErrorLogger.logError(e, StringBuilder("Error: "), "setLockTaskFeatures")
                }
            }
        }

        /**
         * Sets up lock task when "enableLockTaskMode" is on and does nothing otherwise. In
         * single-app mode it allowlists only SingleAppModePkg and launches it in lock task;
         * otherwise it builds the allowlist from the app-management policy. enforceAllPolicies
         * calls this only for a device owner, and because nothing is caught here, failures reach
         * that caller's kiosk catch.
         */
        @JvmStatic
        fun enforceLockTaskMode(context: Context, internalStore: PolicyStore) {
            if (internalStore.getBoolean("Kiosk Mode", "enableLockTaskMode", false)) {
                android.util.Log.d("EnableLocktaskmode", "Enable Lock Task mode policy")
                // An empty SingleAppModePkg makes the single-app branch do nothing at all, so the
                // previous allowlist stays in force.
                if (internalStore.getBoolean("Kiosk Mode", "enableSingleAppMode", false)) {
                    val singleAppPackage = internalStore.getString("Kiosk Mode", "SingleAppModePkg")
                    if (singleAppPackage.isNotEmpty()) {
                        // Launching in lock task through ActivityOptions needs API 28; older
                        // releases only log that the mode is unsupported.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                            val adminComponent = ComponentName(context, DeviceAdminPolicy::class.java)
                            var pkgs: MutableList<String> = ArrayList<String>()
                            pkgs.add(singleAppPackage)
                            // The allowlist is set before isLockTaskPermitted because that check
                            // consults the allowlist; testing first would report the package as
                            // not permitted.
                            devicePolicyManager.setLockTaskPackages(adminComponent, pkgs.toTypedArray<String>())

                            // A package the system still refuses is logged and not launched, but
                            // the allowlist written above is kept.
                            if (!devicePolicyManager.isLockTaskPermitted(singleAppPackage)) {
                                AgentLogger.logEvent(context, "App doesn't support Lock Task mode: $singleAppPackage")
                                return
                            }

                            // The options are passed to PolicyApiCompat.setLockTaskMode and then
                            // travel with the launch intent as a bundle.
                            val options = ActivityOptions.makeBasic()
                            PolicyApiCompat.setLockTaskMode(options)
                            android.util.Log.d("EnableLocktaskmode", "Launching app in Lock Task mode: $singleAppPackage")
                            AgentLogger.logDebug(context, "Launching app in Lock Task mode: $singleAppPackage")

                            // A null launch intent means the package has no launcher activity;
                            // then nothing is started.
                            val launchIntent = context.packageManager.getLaunchIntentForPackage(singleAppPackage)
                            if (launchIntent != null) {
                                context.startActivity(launchIntent, options.toBundle())
                            }
                        } else {
                            AgentLogger.logEvent(context, "Lock Task mode is not supported on: [OS:" + Build.VERSION.RELEASE + ",SDK:" + Build.VERSION.SDK_INT)
                        }
                    }
                } else {
                    val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val adminComponent = ComponentName(context, DeviceAdminPolicy::class.java)
                    var pkgs: MutableList<String> = ArrayList<String>()
                    // With AllowAllApps set, the else branch clears the allowlist instead of
                    // building one.
                    if (!internalStore.getFlag("AppManagement Policy", "AllowAllApps")) {
                        android.util.Log.d("EnforceKioskPolicies ", "Enforcing locktask policies")
                        var appList = internalStore.getString("AppManagement Policy", "AllowedAppList")
                        // AllowedAppList holds "label;package" entries separated by "|". Example
                        // "Maps;com.a|broken|Mail;com.b" yields com.a and com.b; "broken" splits
                        // into one field and is skipped. dropLastWhile discards trailing empty
                        // pieces left by a closing separator.
                        val apps = appList.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (entry in apps) {
                            val app = entry.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            // Only entries with exactly two fields count; one with an extra ";"
                            // field is ignored, not truncated.
                            if (app.size == 2) {
                                pkgs.add(app[1])
                            }
                        }

                        // The agent's own launcher package and this app's package are always
                        // allowlisted, so the device keeps a home screen and the agent stays
                        // reachable; the settings app joins only with AllowSettingsApp.
                        pkgs.add("com.zenroren.appmanager")
                        pkgs.add(context.packageName)
                        if (internalStore.getFlag("AppManagement Policy", "AllowSettingsApp")) {
                            pkgs.add("com.android.settings")
                        }

                        // LinkedHashSet drops duplicates while keeping first-seen order, so a
                        // package listed both in the policy and added here appears once.
                        val uniqueList = LinkedHashSet(pkgs)
                        devicePolicyManager.setLockTaskPackages(adminComponent, uniqueList.toTypedArray<String>())
                    } else {
                        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        val adminComponent = ComponentName(context, DeviceAdminPolicy::class.java)
                        // pkgs is still empty at this point; clear and the empty array remove
                        // every allowlisted package.
                        pkgs.clear()
                        devicePolicyManager.setLockTaskPackages(adminComponent, pkgs.toTypedArray<String>())
                    }
                }
            }
        }

        /**
         * Hides launchable apps that are not on the "appWhiteList" policy and unhides listed ones.
         * Entries use "label;package" separated by "|", and only installed packages count. When no
         * installed entry remains, previously hidden apps are all unhidden, but only if a
         * non-empty list had been applied before; otherwise nothing is touched. Every failure is
         * caught here and logged as an event.
         */
        @JvmStatic
        fun enforceNativeWhitelist(context: Context, internalStore: PolicyStore) {
            try {
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val component = ComponentName(context, DeviceAdminPolicy::class.java)
                val polValue = internalStore.getString("App Management", "appWhiteList")
                val whitelist: MutableSet<String> = HashSet<String>()
                // TextUtils.isEmpty also treats a null value as empty, so a missing policy leads
                // straight to the restore branch.
                if (!TextUtils.isEmpty(polValue)) {
                    for (entry in polValue.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                        val app = entry.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // Filtering by installed state means a list that names only absent apps
                        // behaves like an empty list and triggers the restore branch.
                        if (app.size == 2 && PackageUtils.isAppInstalled(context, app[1])) {
                            whitelist.add(app[1])
                        }
                    }
                }
                if (whitelist.size <= 0) {
                    // The applied record separates a first run with no list from a list being
                    // removed; without it every run would walk all packages.
                    if (internalStore.getApplied("App Management", "appWhiteList").length > 0) {
                        // The flags include uninstalled-but-kept and disabled packages, so apps
                        // hidden earlier, which a plain query may miss, are found and unhidden.
                        for (pkg in context.packageManager.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS)) {
                            if (dpm.isApplicationHidden(component, pkg.packageName)) {
                                dpm.setApplicationHidden(component, pkg.packageName, false)
                            }
                        }
                        // Recording an empty value stops this restore from repeating on later
                        // runs.
                        internalStore.setApplied("App Management", "appWhiteList", "")
                    }
                } else {
                    AgentLogger.logEvent(context, "enforcing native app whitelisting policy")
                    val pm = context.packageManager
                    // Every package is visited on each run, so the cost grows with the number of
                    // installed apps, not the size of the list.
                    for (applicationInfo in pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS)) {
                        if (whitelist.contains(applicationInfo.packageName)) {
                            android.util.Log.i("nativeWhitelist", "unhiding app: " + applicationInfo.packageName)
                            if (dpm.isApplicationHidden(component, applicationInfo.packageName)) {
                                dpm.setApplicationHidden(component, applicationInfo.packageName, false)
                            }
                        } else if (pm.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                            // Only packages with a launcher intent are hidden; background and
                            // system packages without one are left alone, so services the device
                            // needs keep running. Listed packages are unhidden whatever hid them.
                            android.util.Log.i("nativeWhitelist", "hiding app: " + applicationInfo.packageName)
                            dpm.setApplicationHidden(component, applicationInfo.packageName, true)
                        }
                    }
                    // The raw policy string is recorded, not the filtered set, so the restore
                    // branch later knows a list was applied.
                    internalStore.setApplied("App Management", "appWhiteList", polValue)
                }
            } catch (t: Throwable) {
                // Errors are logged and reported only as events; unlike other sections, no
                // AgentTask is created here.
                android.util.Log.e("nativeWhitelisting", t.toString())
                AgentLogger.logEvent(context, "enforce-native-whitelisting-policy error: $t")
            }
        }

        /**
         * Entry point that applies every policy section when this app is device or profile owner,
         * and does nothing otherwise. Sections run in a fixed order: work-account management,
         * kiosk, user restrictions, app management, managed store account, permissions, proxy for
         * a device owner, browser, work profile, network logging, misc messages, system update,
         * reset protection, contacts, wallpaper, settings, APN, and VPN for a device owner. Each
         * section has its own catch, here or inside the called method, so one failure does not
         * stop later ones. forceUpdate reaches only the app-management and APN steps, bypassing
         * their unchanged-policy checks.
         */
        @JvmStatic
        fun enforceAllPolicies(context: Context, internalStore: PolicyStore, forceUpdate: Boolean) {
            // A device or profile owner is required for the DevicePolicyManager calls below, which
            // would otherwise throw SecurityException.
            if (DeviceAdminHelper.isDeviceOrProfileOwner(context)) {
                try {
                    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    // Stops the user from adding or removing accounts of the work type through
                    // settings; this runs on every call, whatever the policy says.
                    dpm.setAccountManagementDisabled(ComponentName(context, DeviceAdminPolicy::class.java), "com.google.work", true)
                } catch (t: Throwable) {
                    android.util.Log.e("DefaultAEPolicies", "Error: $t")
                    AgentLogger.logEvent(context, "enforce-default-ae-policy error: $t")
                    // Besides logging, the formatted message and the stack trace are passed to an
                    // AgentTask built with an AgentHandler and 1, the same pattern the other
                    // section catches use.
                    AgentTask(AgentHandler(context, false), 1).execute(
                        androidx.concurrent.futures.ErrorLogger.formatError(t, StringBuilder("EnfoceDefaultAEPolicies(afw) failed. error: ")),
                        DeviceUtils3.stackTraceToString(t)
                    )
                }

                try {
                    android.util.Log.i("Afw", "Enforcing Kiosk Policy")
                    // The whole kiosk block, including launcher, keyguard and stay-on settings, is
                    // skipped when "Kiosk Mode"/"Enable" is off, so those settings keep whatever
                    // an earlier run set.
                    if (internalStore.getBoolean("Kiosk Mode", "Enable", false)) {
                        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        val component = ComponentName(context, DeviceAdminPolicy::class.java)

                        val enableKiosk = internalStore.getBoolean("Kiosk Mode", "enableKioskMode", false)

                        val kioskApp = internalStore.getString("Kiosk Mode", "KioskAppPkg")
                        // With kiosk on, the kiosk package becomes the default home app: the
                        // agent's own launcher package gets its known home activity, and any other
                        // package gets the home activity PackageUtils resolves for it.
                        if (enableKiosk) {
                            if (kioskApp.equals("com.zenroren.appmanager", ignoreCase = true)) {
                                PackageUtils.setDefaultLauncher(context, "com.zenroren.appmanager", "com.zenroren.appmanager.Home")
                            } else {
                                PackageUtils.setDefaultLauncher(
                                    context,
                                    kioskApp,
                                    PackageUtils.getHomeActivity(context, kioskApp)
                                )
                            }
                        } else {
                            // With kiosk off, the default launcher set for KioskAppPkg is cleared,
                            // so the KioskAppPkg value is still read even when kiosk is disabled.
                            PackageUtils.clearDefaultLauncher(context, kioskApp)
                        }

                        val enableLockTask = internalStore.getBoolean("Kiosk Mode", "enableLockTaskMode", false)

                        // Lock Task Package configuration
                        if (enableLockTask) {
                            // Lock-task packages are set only for a device owner, but turning the
                            // policy off clears the allowlist for any owner type; apps removed
                            // from the allowlist leave lock task.
                            if (isDeviceOwner(context)) {
                                enforceLockTaskMode(context, internalStore)
                            }
                        } else {
                            (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                                .setLockTaskPackages(ComponentName(context, DeviceAdminPolicy::class.java), arrayOf<String>())
                        }

                        // Features only matter while lock task is in use, so they are left alone
                        // when it is disabled.
                        if (enableLockTask) {
                            enforceLockTaskFeatures(context, internalStore)
                        }

                        // Status bar configuration
                        if (isDeviceOwner(context)) {
                            // Only a device owner may disable the status bar, so a profile owner
                            // skips this step.
                            val statusBarDisabled = internalStore.getBoolean("Kiosk Mode", "setStatusBarDisabled", false)
                            dpm.setStatusBarDisabled(component, statusBarDisabled)
                        }

                        // KeyGuard configuration
                        val allowKeyguardCamera = internalStore.getBoolean("Kiosk Mode", "KeyguardCamera", true)
                        val allowKeyguardNotifications = internalStore.getBoolean("Kiosk Mode", "KeyguardNotifications", true)
                        val keyguardAllowAll = internalStore.getBoolean("Kiosk Mode", "KeyguardAllowAllFeatures", false)

                        // With KeyguardAllowAllFeatures false, every keyguard feature is disabled
                        // and the two per-feature flags are ignored. With it true the mask starts
                        // at 0 and adds only what is refused. Example: allow-all true, camera
                        // false and notifications true give KEYGUARD_DISABLE_SECURE_CAMERA alone;
                        // both false give camera | notifications.
                        var keyguardDisabledFeatures: Int
                        if (!keyguardAllowAll) {
                            keyguardDisabledFeatures = DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL
                        } else {
                            // The mask starts from the camera bit or 0, so notifications can be
                            // OR-ed in without losing it.
                            keyguardDisabledFeatures = if (!allowKeyguardCamera) DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA else 0
                            if (!allowKeyguardNotifications) {
                                keyguardDisabledFeatures = keyguardDisabledFeatures or DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS
                            }
                        }
                        dpm.setKeyguardDisabledFeatures(component, keyguardDisabledFeatures)

                        // Keyguard configuration
                        val disableKeyguard = internalStore.getBoolean("Kiosk Mode", "setKeyguardDisabled", false)
                        // false lets the lock screen return; true removes it, which the platform
                        // honours only when no password, PIN or pattern is set.
                        dpm.setKeyguardDisabled(component, disableKeyguard)

                        // Stay on while plugged in configuration
                        val stayOnWhilePluggedIn = internalStore.getBoolean(
                            "Kiosk Mode",
                            "stay_on_while_plugged_in",
                            false
                        )
                        // The plugged-in types are bit flags 1, 2 and 4, so the combined value is
                        // "7", meaning stay on with any charger; "0" turns the setting off.
                        val allOnValue = (BatteryManager.BATTERY_PLUGGED_AC or BatteryManager.BATTERY_PLUGGED_USB or BatteryManager.BATTERY_PLUGGED_WIRELESS).toString()
                        val policyValue =
                            if (stayOnWhilePluggedIn) allOnValue else "0"
                        // setGlobalSetting stores the value as text, which is why the mask is
                        // converted to a string first.
                        dpm.setGlobalSetting(
                            component,
                            Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                            policyValue
                        )
                    }
                } catch (t: Throwable) {
                    android.util.Log.e("EnforceKioskPolicies ", "Error: $t")
                    AgentLogger.logEvent(context, "enforce-kiosk-policy error: $t")
                    AgentTask(AgentHandler(context, false), 1).execute(
                        androidx.concurrent.futures.ErrorLogger.formatError(
                            t, StringBuilder("EnforceKioskPolicies(afw) failed. error: ")
                        ), DeviceUtils3.stackTraceToString(t)
                    )
                }

                // This section has its own catch, so a failed restriction stops only the remaining
                // restrictions, not app management and the later sections.
                try {
                    android.util.Log.i("Afw", "Enforcing App Restriction Policy")
                    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val component = ComponentName(context, DeviceAdminPolicy::class.java)

                    // With "App Restriction" disabled, every restriction in effect on the user is
                    // cleared one by one, including ones set by other sections; app management,
                    // which runs next, adds its own again in this same call.
                    if (!internalStore.getBoolean("App Restriction", "Enable", false)) {
                        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
                        @Suppress("DEPRECATION")
                        for (key in userManager.userRestrictions.keySet()) {
                            // A SecurityException on one key, such as a restriction this admin may
                            // not clear, is logged and the loop moves on to the next key.
                            if (userManager.hasUserRestriction(key)) {
                                try {
                                    dpm.clearUserRestriction(component, key)
                                } catch (t: SecurityException) {
                                    android.util.Log.e("clearRestrictions", "exception:" + t.message)
                                }
                            }
                        }
                    } else {
                        // When the policy is off the restriction is cleared only if the
                        // DriveSafeEnabled preference is false, so while that preference is true
                        // an existing outgoing-calls restriction is left as it is.
                        if (internalStore.getBoolean("App Restriction", "DISALLOW_OUTGOING_CALLS", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_OUTGOING_CALLS)
                        } else if (!PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("DriveSafeEnabled", false)
                        ) {
                            // The else-if means the DriveSafe preference is read only when the
                            // policy does not ask for the restriction.
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_OUTGOING_CALLS)
                        }

                        // Restrictions inside isDeviceOwner blocks are applied only as device
                        // owner; for a profile owner they are neither added nor cleared.
                        if (isDeviceOwner(context)) {
                            if (internalStore.getBoolean("App Restriction", "DISALLOW_SMS", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_SMS)
                            } else if (!PreferenceManager.getDefaultSharedPreferences(context)
                                    .getBoolean("DriveSafeEnabled", false)
                            ) {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_SMS)
                            }
                        }

                        // Roaming, tethering, mobile networks, factory reset and safe boot are
                        // grouped under one owner check and set in the same add-or-clear pattern.
                        if (isDeviceOwner(context)) {
                            if (internalStore.getBoolean("App Restriction", "DISALLOW_DATA_ROAMING", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_DATA_ROAMING)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_DATA_ROAMING)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_TETHERING", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_TETHERING)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_TETHERING)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_MOBILE_NETWORKS", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_FACTORY_RESET", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_FACTORY_RESET)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_FACTORY_RESET)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_SAFE_BOOT", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_SAFE_BOOT)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_SAFE_BOOT)
                            }
                        }

                        // Restrictions outside the owner checks, like this one, are set for either
                        // owner type; each follows the rule that a missing key means clear.
                        if (internalStore.getBoolean("App Restriction", "DISALLOW_DEBUGGING_FEATURES", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_DEBUGGING_FEATURES)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_DEBUGGING_FEATURES)
                        }

                        if (isDeviceOwner(context)) {
                            if (internalStore.getBoolean("App Restriction", "DISALLOW_USB_FILE_TRANSFER", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_USB_FILE_TRANSFER)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_USB_FILE_TRANSFER)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_MOUNT_PHYSICAL_MEDIA", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)
                            }
                        }

                        if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_WIFI", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_WIFI)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_WIFI)
                        }

                        // Bluetooth is switched on before the configuration restriction is added;
                        // enableBluetooth can block this thread for up to ten seconds while the
                        // adapter starts.
                        if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_BLUETOOTH", false)) {
                            enableBluetooth(context)
                            dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_BLUETOOTH)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_BLUETOOTH)
                        }

                        if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_VPN", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_VPN)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_VPN)
                        }

                        // Network reset, cell broadcasts, volume, microphone and adding users form
                        // the second device-owner group.
                        if (isDeviceOwner(context)) {
                            if (internalStore.getBoolean("App Restriction", "DISALLOW_NETWORK_RESET", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_NETWORK_RESET)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_NETWORK_RESET)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_CELL_BROADCASTS", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_CELL_BROADCASTS)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_CELL_BROADCASTS)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_ADJUST_VOLUME", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_ADJUST_VOLUME)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_ADJUST_VOLUME)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_UNMUTE_MICROPHONE", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_UNMUTE_MICROPHONE)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_UNMUTE_MICROPHONE)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_ADD_USER", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_ADD_USER)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_ADD_USER)
                            }
                        }

                        if (internalStore.getBoolean("App Restriction", "DISALLOW_REMOVE_USER", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_REMOVE_USER)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_REMOVE_USER)
                        }

                        if (internalStore.getBoolean("App Restriction", "DISALLOW_MODIFY_ACCOUNTS", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_MODIFY_ACCOUNTS)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_MODIFY_ACCOUNTS)
                        }

                        if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_CREDENTIALS", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_CREDENTIALS)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_CREDENTIALS)
                        }

                        if (internalStore.getBoolean("App Restriction", "DISALLOW_SET_USER_ICON", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_SET_USER_ICON)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_SET_USER_ICON)
                        }

                        if (internalStore.getBoolean("App Restriction", "DISALLOW_SET_WALLPAPER", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_SET_WALLPAPER)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_SET_WALLPAPER)
                        }

                        if (internalStore.getBoolean("App Restriction", "DISALLOW_SHARE_LOCATION", false)) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_SHARE_LOCATION)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.DISALLOW_SHARE_LOCATION)
                        }

                        if (isDeviceOwner(context)) {
                            if (internalStore.getBoolean("App Restriction", "DISALLOW_CREATE_WINDOWS", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_CREATE_WINDOWS)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_CREATE_WINDOWS)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_FUN", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_FUN)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_FUN)
                            }
                        }

                        if (internalStore.getBoolean("App Restriction", "ENSURE_VERIFY_APPS", false)) {
                            // Default false means this section clears ENSURE_VERIFY_APPS whenever
                            // the key is absent.
                            dpm.addUserRestriction(component, UserManager.ENSURE_VERIFY_APPS)
                        } else {
                            dpm.clearUserRestriction(component, UserManager.ENSURE_VERIFY_APPS)
                        }

                        // This block needs API 28; inside it airplane mode, ambient display,
                        // brightness and user switching also need device owner, while date/time
                        // through unified password apply for either owner type.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (isDeviceOwner(context)) {
                                if (internalStore.getBoolean("App Restriction", "DISALLOW_AIRPLANE_MODE", false)) {
                                    dpm.addUserRestriction(component, UserManager.DISALLOW_AIRPLANE_MODE)
                                } else {
                                    dpm.clearUserRestriction(component, UserManager.DISALLOW_AIRPLANE_MODE)
                                }

                                if (internalStore.getBoolean("App Restriction", "DISALLOW_AMBIENT_DISPLAY", false)) {
                                    dpm.addUserRestriction(component, UserManager.DISALLOW_AMBIENT_DISPLAY)
                                } else {
                                    dpm.clearUserRestriction(component, UserManager.DISALLOW_AMBIENT_DISPLAY)
                                }

                                if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_BRIGHTNESS", false)) {
                                    dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_BRIGHTNESS)
                                } else {
                                    dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_BRIGHTNESS)
                                }
                            }

                            // These seven restrictions apply for either owner type on API 28 and
                            // later.
                            if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_DATE_TIME", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_DATE_TIME)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_DATE_TIME)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_LOCALE", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_LOCALE)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_LOCALE)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_LOCATION", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_LOCATION)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_LOCATION)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_SCREEN_TIMEOUT", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_PRINTING", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_PRINTING)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_PRINTING)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_SHARE_INTO_MANAGED_PROFILE", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_SHARE_INTO_MANAGED_PROFILE)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_SHARE_INTO_MANAGED_PROFILE)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_SYSTEM_ERROR_DIALOGS", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS)
                            }

                            if (internalStore.getBoolean("App Restriction", "DISALLOW_UNIFIED_PASSWORD", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_UNIFIED_PASSWORD)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_UNIFIED_PASSWORD)
                            }

                            if (isDeviceOwner(context)) {
                                if (internalStore.getBoolean("App Restriction", "DISALLOW_USER_SWITCH", false)) {
                                    dpm.addUserRestriction(component, UserManager.DISALLOW_USER_SWITCH)
                                } else {
                                    dpm.clearUserRestriction(component, UserManager.DISALLOW_USER_SWITCH)
                                }
                            }
                        }

                        // Private DNS configuration is restricted only on API 29 and later, and
                        // only as device owner.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isDeviceOwner(context)) {
                            if (internalStore.getBoolean("App Restriction", "DISALLOW_CONFIG_PRIVATE_DNS", false)) {
                                dpm.addUserRestriction(component, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
                            } else {
                                dpm.clearUserRestriction(component, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
                            }
                        }

                        // The automatic-time flag is set only as device owner and is cleared when
                        // the key is absent.
                        if (isDeviceOwner(context)) {
                            val enableAutoDateTime = internalStore.getBoolean("App Restriction", "setAutoTimeRequired", false)
                            // API 30 replaced setAutoTimeRequired with setAutoTimeEnabled; both
                            // receive the same flag.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                dpm.setAutoTimeEnabled(component, enableAutoDateTime)
                            } else {
                                dpm.setAutoTimeRequired(component, enableAutoDateTime)
                            }
                        }

                        // While the geofence-camera-policy preference is true, setCameraDisabled
                        // is skipped and the camera stays as it currently is.
                        val cameraDisabledGeofence = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("geofence-camera-policy", false)
                        if (!cameraDisabledGeofence) {
                            val disableCamera = internalStore.getBoolean("App Restriction", "setCameraDisabled", false)
                            android.util.Log.i("EnforceRestrictions", if (disableCamera) "Camera disabled" else "Camera enabled")
                            dpm.setCameraDisabled(component, disableCamera)
                        }

                        // Screen capture is set on every run of this section and defaults to
                        // allowed.
                        dpm.setScreenCaptureDisabled(component, internalStore.getBoolean("App Restriction", "setScreenCaptureDisabled", false))
                    }

                } catch (t: Throwable) {
                    android.util.Log.e("EnforceRestrictions", "Error: $t")
                    AgentLogger.logEvent(
                        context,
                        "enforce-device-restrictions-policy error: $t"
                    )
                    AgentTask(AgentHandler(context, false), 1).execute(
                        androidx.concurrent.futures.ErrorLogger.formatError(
                            t, StringBuilder("EnforceRestrictions(afw) failed. error: ")
                        ), DeviceUtils3.stackTraceToString(t)
                    )
                }

                // App management runs outside the restriction try block and catches its own
                // failures.
                enforceAppManagement(context, internalStore, forceUpdate)

                android.util.Log.i("Afw", "Enforcing Managed playstore Policy")
                // The store account is limited only when "App Management" is on; with
                // EnableManagedPlaystore off, account stays empty and the allowed_accounts key is
                // removed from the store restrictions.
                if (internalStore.getBoolean("App Management", "Enable", false)) {
                    var account: String = ""

                    // Get the Google work account
                    if (internalStore.getFlag("App Management", "EnableManagedPlaystore")) {
                        // The first account of the work type is taken; later ones are ignored, and
                        // with none the key is removed.
                        val accMgr = AccountManager.get(context)
                        for (acc in accMgr.accounts) {
                            if (acc.type == "com.google.work") {
                                account = acc.name
                                break
                            }
                        }
                    }

                    try {
                        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        val component = ComponentName(context, DeviceAdminPolicy::class.java)

                        // Get existing application restrictions for playstore
                        val appRestrictions = devicePolicyManager.getApplicationRestrictions(component, "com.android.vending")
                        // Copying the existing restrictions keeps other keys set for the store
                        // package; only allowed_accounts changes.
                        val resBundle = Bundle(appRestrictions)

                        // An empty account name is never written, so the key is either a real name
                        // or absent.
                        if (account.isNotEmpty()) {
                            resBundle.putString("allowed_accounts", account)
                        } else {
                            resBundle.remove("allowed_accounts")
                        }
                        devicePolicyManager.setApplicationRestrictions(component, "com.android.vending", resBundle)
                    } catch (t: Throwable) {
                        android.util.Log.e("afw-managed-playstore", t.toString())
                        AgentLogger.logEvent(context, "enforce-managed-playstore-policy error: $t")
                        AgentTask(AgentHandler(context, false), 1).execute(
                            androidx.concurrent.futures.ErrorLogger.formatError(t, StringBuilder("EnforceManagedPlaystorePolicies(afw) failed. error: ")),
                            DeviceUtils3.stackTraceToString(t)
                        )
                    }
                }

                // Permissions, browser and work profile each catch their own errors, so their
                // order here affects only which settings land first.
                enforcePermissionPolicy(context, internalStore)
                // The global proxy is applied only as device owner.
                if (isDeviceOwner(context)) {
                    enforceProxyPolicy(context, internalStore)
                }
                enforceChromePolicy(context, internalStore)
                enforceWorkProfilePolicy(context, internalStore)

                // Network logging has its own catch, so a failure is logged through ErrorLogger
                // and the misc section still runs.
                try {
                    val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val adminComponent = ComponentName(context, DeviceAdminPolicy::class.java)

                    val policyEnabled = internalStore.getBoolean("Agent Policy", "EnableNetworkLog", false)

                    // Network logging needs API 26 and device owner; with either missing nothing
                    // changes, even when the policy key is set.
                    if (isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        devicePolicyManager.setNetworkLoggingEnabled(adminComponent, policyEnabled)
                    }
                } catch (e: Throwable) {
                    androidx.concurrent.futures.ErrorLogger.logError(e, StringBuilder("Error: "), "enforceNetworkLogging")
                }

                try {
                    android.util.Log.i("Afw", "Enforcing Misc Policy")
                    // Misc settings apply only when the section is on; turning it off leaves the
                    // current lock-screen and support texts.
                    if (internalStore.getBoolean("Misc Policy", "Enable", false)) {
                        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        val component = ComponentName(context, DeviceAdminPolicy::class.java)
                        val lockScreenInfo = internalStore.getString("Misc Policy", "setDeviceOwnerLockScreenInfo")
                        // An empty value passes null, which clears any lock-screen text shown by
                        // the device owner.
                        if (lockScreenInfo.isEmpty()) {
                            dpm.setDeviceOwnerLockScreenInfo(component, null)
                        } else {
                            dpm.setDeviceOwnerLockScreenInfo(component, lockScreenInfo)
                        }
                        val shortMessage = internalStore.getString("Misc Policy", "setShortSupportMessage")
                        // Support messages are written only when non-empty, so emptying the policy
                        // keeps the previous text.
                        if (!shortMessage.isEmpty()) {
                            dpm.setShortSupportMessage(component, shortMessage)
                        }
                        val longMessage = internalStore.getString("Misc Policy", "setLongSupportMessage")
                        if (!longMessage.isEmpty()) {
                            dpm.setLongSupportMessage(component, longMessage)
                        }
                    }
                } catch (t: Throwable) {
                    android.util.Log.e("enforceMiscPolicies", "Error: $t")
                    AgentLogger.logEvent(context, "Error enforcing misc policy. Error: $t")
                }

                // System update and reset protection catch their own errors.
                enforceSystemUpdatePolicy(context, internalStore)
                enforceFrpPolicy(context, internalStore)

                android.util.Log.i("Afw", "Enforcing ContactMgr Policy")
                // Contacts sync compares Data with the applied record. A change runs syncContacts
                // with the new and old data and then records the new value; an unchanged value
                // whose verifyContacts check fails removes the contacts of the applied data and
                // adds the current ones again. An empty Data string does nothing, so contacts from
                // earlier runs remain.
                if (internalStore.getBoolean("Contacts Manager", "Enable", false)) {
                    val contactData = internalStore.getString("Contacts Manager", "Data")
                    var appliedData = ""
                    // getApplied is treated as possibly null here; null reads as nothing applied,
                    // so any non-empty Data counts as a change.
                    val storedData: String? = internalStore.getApplied("Contacts Manager", "Data")
                    if (storedData != null) {
                        appliedData = storedData
                    }
                    // An empty policy is not treated as a request to remove contacts.
                    if (!contactData.isEmpty()) {
                        try {
                            val handler = AgentHandler(context, false)
                            // Exact string comparison: any change, even in order or spacing,
                            // triggers a full sync.
                            if (contactData != appliedData) {
                                handler.syncContacts(contactData, appliedData)
                                // Not reached if syncContacts throws, so the change is tried
                                // again on the next run.
                                internalStore.setApplied("Contacts Manager", "Data", contactData)
                            } else if (!handler.verifyContacts(contactData)) {
                                // The repair uses appliedData for removal, which here equals
                                // contactData, so the same set is removed and added again.
                                handler.removeContacts(appliedData)
                                handler.addContacts(contactData)
                            }
                        } catch (t: Throwable) {
                            android.util.Log.e("enforceContactMgr", "Error: $t")
                            AgentLogger.logEvent(context, "Error processing contacts, error: $t")
                        }
                    }
                }

                // Wallpaper, settings and APN catch their own errors; VPN lockdown runs only for a
                // device owner.
                enforceWallpaperPolicy(context, internalStore)
                enforceSettingsPolicy(context, internalStore)
                enforceAPNSettings(context, internalStore, forceUpdate)
                if (isDeviceOwner(context)) {
                    enforceVpnSettings(context, internalStore)
                }
            }
        }

        /**
         * Applies the "App Management" section: four install and uninstall restrictions, the
         * hidden (blacklist) and suspended app lists, the native whitelist, the managed store
         * product set and a daily auto-install check. List changes are detected by comparing the
         * policy string with its applied record and are skipped when equal unless forceUpdate is
         * set. Errors are caught, logged and handed to an AgentTask.
         */
        @JvmStatic
        fun enforceAppManagement(context: Context, internalStore: PolicyStore, forceUpdate: Boolean) {
            try {
                android.util.Log.i("Afw", "Enforcing App Restrictions Policy")
                // With the section off nothing runs, so restrictions, hidden and suspended apps
                // from earlier runs remain.
                if (internalStore.getBoolean("App Management", "Enable", false)) {
                    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val component = ComponentName(context, DeviceAdminPolicy::class.java)

                    if (internalStore.getBoolean("App Management", "DISALLOW_APPS_CONTROL", false)) {
                        dpm.addUserRestriction(component, UserManager.DISALLOW_APPS_CONTROL)
                    } else {
                        dpm.clearUserRestriction(component, UserManager.DISALLOW_APPS_CONTROL)
                    }

                    if (internalStore.getBoolean("App Management", "DISALLOW_INSTALL_APPS", false)) {
                        dpm.addUserRestriction(component, UserManager.DISALLOW_INSTALL_APPS)
                    } else {
                        dpm.clearUserRestriction(component, UserManager.DISALLOW_INSTALL_APPS)
                    }

                    if (internalStore.getBoolean("App Management", "DISALLOW_UNINSTALL_APPS", false)) {
                        dpm.addUserRestriction(component, UserManager.DISALLOW_UNINSTALL_APPS)
                    } else {
                        dpm.clearUserRestriction(component, UserManager.DISALLOW_UNINSTALL_APPS)
                    }

                    // On API 29 and later the device-wide unknown-sources restriction is used;
                    // earlier releases use the older key, and clearing follows the same split.
                    if (internalStore.getBoolean("App Management", "DISALLOW_INSTALL_UNKNOWN_SOURCES", false)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
                        } else {
                            dpm.addUserRestriction(component, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        dpm.clearUserRestriction(component, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
                    } else {
                        dpm.clearUserRestriction(component, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
                    }

                    // Blacklisting config
                    var polValue = internalStore.getString("App Management", "appBlackList")
                    // The applied value is what was last hidden, so it is the list to undo before
                    // applying a new one.
                    val oldBlacklistPolVal: String? = internalStore.getApplied("App Management", "appBlackList")

                    // An unchanged policy skips both unhiding and hiding, so these calls are not
                    // repeated on every run.
                    if (!forceUpdate && polValue.contentEquals(oldBlacklistPolVal!!)) {
                        android.util.Log.i("afw-AppManagement", "blacklist policy not changed")
                    } else {
                        // Every entry of the previously applied list is unhidden first, then the
                        // new list is hidden, so removed entries come back. Example: old "A;a|B;b"
                        // and new "B;b" unhide a and b, then hide b again, counting 1.
                        if (oldBlacklistPolVal != null && oldBlacklistPolVal.length > 0) {
                            val apps = oldBlacklistPolVal.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            for (i in apps.indices) {
                                val pkgAndName = apps[i].split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (pkgAndName.size == 2) {
                                    // setApplicationHidden returns false when the state could not
                                    // be changed; that is logged and the loop continues.
                                    if (!dpm.setApplicationHidden(component, pkgAndName[1], false)) {
                                        AgentLogger.logDebug(context, "Could not un-hide app: " + pkgAndName[1])
                                    }
                                } else {
                                    android.util.Log.e("afw-AppManagement", "invalid policy: $pkgAndName")
                                }
                            }
                        }

                        // An empty new list still reaches setApplied below, so clearing the policy
                        // is recorded after the old entries are unhidden.
                        if (!polValue.isEmpty()) {
                            val apps = polValue.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            var blacklistCount = 0

                            for (i in apps.indices) {
                                val pkgAndName = apps[i].split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (pkgAndName.size == 2) {
                                    // Absent packages are skipped with a debug log; only
                                    // successful hides are counted, and the event is logged only
                                    // when the count is above zero.
                                    if (!PackageUtils.isAppInstalled(context, pkgAndName[1])) {
                                        AgentLogger.logDebug(context, "Blacklisting app not available: " + pkgAndName[1])
                                    } else if (dpm.setApplicationHidden(component, pkgAndName[1], true)) {
                                        blacklistCount = blacklistCount + 1
                                        AgentLogger.logDebug(context, "Blacklisting success: " + pkgAndName[1])
                                    }
                                } else {
                                    android.util.Log.e("afw-AppManagement", "invalid policy: $pkgAndName")
                                }
                            }
                            if (blacklistCount > 0) {
                                AgentLogger.logEvent(context, "Blacklisted [$blacklistCount] apps")
                            }
                        }
                        // The new list is recorded even if some entries failed, so failures are
                        // not retried until the policy text changes or forceUpdate is set.
                        internalStore.setApplied("App Management", "appBlackList", polValue)
                    }

                    // Suspension config
                    polValue = internalStore.getString("App Management", "appSuspendList")
                    val oldSuspendlist: String? = internalStore.getApplied("App Management", "appSuspendList")
                    // Suspension follows the same pattern as hiding: unsuspend every entry of the
                    // old list, then suspend every entry of the new one.
                    if (!forceUpdate && polValue.contentEquals(oldSuspendlist!!)) {
                        android.util.Log.i("afw-AppManagement", "appSuspendList policy not changed")
                    } else {
                        if (oldSuspendlist != null && oldSuspendlist.length > 0) {
                            val apps = oldSuspendlist.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            // A single-element array is reused, so each package gets its own
                            // setPackagesSuspended call.
                            val suspendList = arrayOf("")
                            for (i in apps.indices) {
                                val pkgAndName = apps[i].split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (pkgAndName.size == 2) {
                                    suspendList[0] = pkgAndName[1]
                                    dpm.setPackagesSuspended(component, suspendList, false)
                                } else {
                                    android.util.Log.e("afw-AppManagement", "invalid policy: $pkgAndName")
                                }
                            }
                        }

                        // Unlike hiding, suspension does not check first whether each package is
                        // installed.
                        if (!polValue.isEmpty()) {
                            val apps = polValue.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            val suspendList = arrayOf("")
                            for (i in apps.indices) {
                                val pkgAndName = apps[i].split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (pkgAndName.size == 2) {
                                    suspendList[0] = pkgAndName[1]
                                    dpm.setPackagesSuspended(component, suspendList, true)
                                } else {
                                    android.util.Log.e("afw-AppManagement", "invalid policy: $pkgAndName")
                                }
                            }
                        }
                        // As with the hidden list, the text is recorded whatever the outcome of
                        // the individual calls.
                        internalStore.setApplied("App Management", "appSuspendList", polValue)
                    }

                    // Runs on every pass and keeps its own applied record for the whitelist.
                    enforceNativeWhitelist(context, internalStore)

                    val appProductSet = internalStore.getString("App Management", "afwProductSet")
                    val oldAppProductSet: String? = internalStore.getApplied("App Management", "afwProductSet")

                    val whitelist = internalStore.getString("App Management", "afwWhitelist")
                    val oldWhitelist: String? = internalStore.getApplied("App Management", "afwWhitelist")

                    // The product set is sent again when forced, or when either the product-set
                    // mode or the whitelist text differs from what was applied.
                    if (forceUpdate || !appProductSet.contentEquals(oldAppProductSet!!) || !whitelist.contentEquals(oldWhitelist!!)) {
                        // The comparison ignores case: "allApproved" or "includeAll" send the mode
                        // with an empty list, "whitelist" sends the mode with the list, and any
                        // other value sends nothing yet is still recorded below.
                        if (appProductSet.compareTo("allApproved", ignoreCase = true) != 0 &&
                            appProductSet.compareTo("includeAll", ignoreCase = true) != 0
                        ) {
                            // A whitelist mode with an empty list still sends that empty list.
                            if (appProductSet.compareTo("whitelist", ignoreCase = true) == 0) {
                                AgentLogger.logDebug(context, "enforcing updated whitelist: $whitelist")
                                ManagedPlayTask(AgentHandler(context, false), 1).execute(
                                    appProductSet,
                                    whitelist
                                )
                            }
                        } else {
                            // For the two all-apps modes the whitelist text is not sent, even if
                            // one is stored.
                            ManagedPlayTask(AgentHandler(context, false), 1).execute(
                                appProductSet,
                                ""
                            )
                        }

                        // Recording both values after sending means the next run skips this step
                        // until one of them changes.
                        internalStore.setApplied("App Management", "afwProductSet", appProductSet)
                        internalStore.setApplied("App Management", "afwWhitelist", whitelist)
                    }

                    // Auto-install runs when forced, when no heartbeat time is stored (0), or once
                    // at least 24 × 60 × 60 × 1000 = 86,400,000 ms have passed since it, and only
                    // if afwAutoInstallApp is "1". Example: a last heartbeat at 1,000,000 ms makes
                    // it due from 87,400,000 ms. The timestamp is only read here, so the check
                    // stays due on every run until it is updated.
                    val lastHbTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("LastHeartbeatCompletedTime", 0L)
                    if ((forceUpdate || lastHbTime == 0L || System.currentTimeMillis() >= lastHbTime + 24 * 60 * 60 * 1000L) &&
                        internalStore.getString("App Management", "afwAutoInstallApp").compareTo("1", ignoreCase = true) == 0
                    ) {
                        // Built with 0 and no arguments, unlike the product-set calls, which pass
                        // 1 and two arguments.
                        ManagedPlayTask(AgentHandler(context, false), 0).execute()
                    }
                }
            } catch (t: Throwable) {
                android.util.Log.e("afw-AppManagement", t.toString())
                AgentLogger.logEvent(context, "enforce-app-restrictions-policy error: $t")
                AgentTask(AgentHandler(context, false), 1).execute(
                    androidx.concurrent.futures.ErrorLogger.formatError(t, StringBuilder("EnforceAppManagementPolicies(afw) failed. error: ")),
                    DeviceUtils3.stackTraceToString(t)
                )
            }
        }

        /**
         * Erases the device or user. As device owner, the factory-reset restriction is cleared
         * first; on API 34 and later the wipe goes through DeviceWiper, while on older releases
         * wipeData runs with WIPE_RESET_PROTECTION_DATA, which also erases reset-protection data.
         * Otherwise wipeData(0) is called. Any failure, such as a missing wipe permission, is
         * logged and swallowed, so the method returns normally either way.
         */
        @JvmStatic
        fun factoryReset(context: Context) {
            try {
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val component = ComponentName(context, DeviceAdminPolicy::class.java)
                // Clearing the restriction needs device owner, so for a profile owner it is left
                // as is.
                if (isDeviceOwner(context)) {
                    dpm.clearUserRestriction(component, UserManager.DISALLOW_FACTORY_RESET)
                }
                // Each return ends the method after one wipe path, so at most one erase call runs.
                if (isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    DeviceWiper.wipeDevice(dpm)
                    return
                }
                if (isDeviceOwner(context)) {
                    dpm.wipeData(DevicePolicyManager.WIPE_RESET_PROTECTION_DATA)
                    return
                }
                // Flags 0 request a wipe without the extra reset-protection erase.
                dpm.wipeData(0)
            } catch (e: Throwable) {
                android.util.Log.e("FactoryReset", "Error: $e")
                AgentLogger.logEvent(context, "Failed to erase the device. Error: $e")
            }
        }

        /**
         * Throws NullPointerException naming the first null position: (a, null, b) throws "at
         * index 1". An empty argument list passes.
         */
        @JvmStatic
        fun checkElementsNotNull(vararg array: Any?) {
            for (i in array.indices) {
                if (array[i] == null) {
                    throw NullPointerException("at index " + i)
                }
            }
        }

        /**
         * Closes a resource while preserving an earlier failure. With no cause, close runs
         * normally and its exception propagates; with a cause, any throwable from close is
         * attached to cause as suppressed, so the original stays the one reported. A null
         * closeable does nothing.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                // Without an earlier failure, an exception from close is the only error, so it is
                // allowed to propagate.
                if (cause == null) {
                    closeable.close()
                    return
                }
                // Throwable is caught so even an Error from close is suppressed rather than hiding
                // cause.
                try {
                    closeable.close()
                } catch (e: Throwable) {
                    cause.addSuppressed(e)
                }
            }
        }

        /**
         * Clears reset-protection accounts. On API 30 and later, a policy with an empty account
         * list is built through PolicyHelper and applied; earlier releases merge
         * disableFactoryResetProtectionAdmin = true into the restrictions of the services package,
         * keeping its other keys. enforceFrpPolicy calls this when EFRP is off; errors are logged
         * only.
         */
        @JvmStatic
        fun disableFactoryResetProtection(context: Context) {
            try {
                android.util.Log.i("Afw", "Disabling FRP")

                val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val adminComponent = DeviceAdminPolicy.getComponentName(context)

                // API 30 added a platform policy object for reset protection, so older releases
                // use the restrictions bundle instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    PolicyHelper.noOp()
                    val policy = PolicyHelper.disableResetProtection(
                        PolicyHelper.newResetProtectionBuilder()
                            .setFactoryResetProtectionAccounts(ArrayList())
                    ).build()
                    devicePolicyManager.setFactoryResetProtectionPolicy(adminComponent, policy)
                } else {
                    // Starting from the existing bundle keeps any account list written by
                    // enforceFrpPolicy next to the new flag.
                    val accountBundle = devicePolicyManager.getApplicationRestrictions(adminComponent, "com.google.android.gms")
                    val bundle = Bundle(accountBundle)
                    bundle.putBoolean("disableFactoryResetProtectionAdmin", true)
                    devicePolicyManager.setApplicationRestrictions(adminComponent, "com.google.android.gms", bundle)
                }
            } catch (e: Throwable) {
                android.util.Log.e("disableFRP", "Error: $e")
                AgentLogger.logEvent(context, "Error disabling factory reset protection. Error: $e")
            }
        }

        /**
         * Forwards every element of channel to collector. A failure in iteration or emit is
         * recorded and rethrown; with consume set, finally cancels the channel, passing a
         * CancellationException as it is and wrapping any other failure in a new
         * CancellationException whose cause is the original. On normal completion the channel is
         * cancelled with null.
         */
        @JvmStatic
        suspend fun <T> emitAllImpl(collector: FlowCollector<T>, channel: ReceiveChannel<T>, consume: Boolean) {
            var cause: Throwable? = null
            try {
                for (element in channel) {
                    collector.emit(element)
                }
            } catch (e: Throwable) {
                // The cause is kept before rethrowing so finally can tell a failed run from a
                // normal one.
                cause = e
                throw e
            } finally {
                // Without consume, the channel is left open for other readers after this method
                // ends or fails.
                if (consume) {
                    channel.cancel(cause?.let {
                        it as? CancellationException
                            ?: CancellationException("Channel was consumed, consumer had failed").apply { initCause(it) }
                    })
                }
            }
        }

        /**
         * Turns on the default Bluetooth adapter when permitted, logging and returning at the
         * first obstacle: null context, missing BLUETOOTH_CONNECT on API 31 and later or
         * BLUETOOTH_ADMIN before it, no adapter, or already on. Once enable is accepted it polls
         * every 100 ms for up to 10,000 ms, about 100 checks, blocking the calling thread, then
         * logs success or failure.
         */
        @JvmStatic
        fun enableBluetooth(context: Context?) {
            // API 31 moved the permission for enabling the adapter from BLUETOOTH_ADMIN to
            // BLUETOOTH_CONNECT, so the check matches the running release.
            if (context == null || (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                else
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
            ) {
                android.util.Log.e("BluetoothUtils", "Bluetooth enable failed: Missing required permissions")
                return
            }
            // getDefaultAdapter returns null on devices without Bluetooth.
            val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
            if (defaultAdapter == null) {
                android.util.Log.e("BluetoothUtils", "Bluetooth not supported on this device")
                return
            }
            // An adapter that is already on returns early, so no enable request or wait happens.
            if (defaultAdapter.isEnabled) {
                android.util.Log.d("BluetoothUtils", "Bluetooth already enabled")
                return
            }
            try {
                // enable only starts the switch and returns whether the request was accepted; the
                // loop waits for the state to change.
                if (defaultAdapter.enable()) {
                    // Wait up to 10 seconds for the adapter to come up
                    val startTime = System.currentTimeMillis()
                    // Time is measured from startTime, so sleeps that wake late cannot stretch the
                    // wait past the limit by more than one poll.
                    while (!defaultAdapter.isEnabled && System.currentTimeMillis() - startTime < 10000L) {
                        Thread.sleep(100L)
                    }
                }
                // Checked even when enable returned false, so the final log reflects the adapter's
                // actual state.
                if (defaultAdapter.isEnabled) {
                    android.util.Log.d("BluetoothUtils", "Bluetooth enabled successfully")
                    return
                }
                android.util.Log.e("BluetoothUtils", "Failed to enable Bluetooth")
            } catch (e: SecurityException) {
                android.util.Log.e("BluetoothUtils", "Bluetooth enable permission denied", e)
            } catch (e: InterruptedException) {
                android.util.Log.e("BluetoothUtils", "Thread interrupted while waiting for Bluetooth enable", e)
                // The interrupt flag is set again because catching InterruptedException clears it.
                Thread.currentThread().interrupt()
            } catch (e: Exception) {
                android.util.Log.e("BluetoothUtils", "Error enabling Bluetooth", e)
            }
        }

        /**
         * Installs an override APN from the "APN" section on API 28 and later and turns override
         * APNs on for a device owner. The seven fields are joined into a fingerprint compared with
         * the applied record, and an equal fingerprint returns early unless forceUpdate. With the
         * section off and something applied, override APNs are turned off for a device owner on
         * API 28 and later and the record is cleared. All errors are caught and logged.
         */
        @JvmStatic
        fun enforceAPNSettings(context: Context, internalStore: PolicyStore, forceUpdate: Boolean) {
            android.util.Log.i("Afw", "Enforcing APN Settings Policy")
            try {
                val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val adminComponent = DeviceAdminPolicy.getComponentName(context)

                // The section flag decides between installing and undoing; the undo branch acts
                // only if a fingerprint was recorded.
                if (internalStore.getBoolean("APN", "Enable", false)) {
                    val entryName = internalStore.getString("APN", "EntryName")
                    val apnName = internalStore.getString("APN", "ApnName")
                    val mcc = internalStore.getString("APN", "Mcc")
                    val mnc = internalStore.getString("APN", "Mnc")
                    val mmsc = internalStore.getString("APN", "Mmsc")
                    val proxyServer = internalStore.getString("APN", "ProxyServer")
                    // The port is stored as a long and narrowed to int.
                    val proxyPort = internalStore.getLong("APN", "ProxyPort").toInt()

                    // Example fingerprint: entry "Office", APN "net", Mcc "001", Mnc "01", empty
                    // MMSC and proxy, and port 0 give "Office-net-001-01---0".
                    val newSettings = "$entryName-$apnName-$mcc-$mnc-$mmsc-$proxyServer-$proxyPort"
                    val oldSettings = internalStore.getApplied("APN", "Settings")
                    // The early return also skips enabling override APNs, so unchanged settings
                    // cost no DevicePolicyManager calls.
                    if (!forceUpdate && newSettings == oldSettings) {
                        android.util.Log.d("apn", "apn policies are not changed")
                        return
                    }
                    // The operator numeric is Mcc followed by Mnc: "001" + "01" gives "00101".
                    var plmnId = mcc + mnc

                    // The SIM operator is used only when both parts are empty, and only if it has
                    // at least five characters; otherwise the empty value goes to the builder.
                    if (plmnId.isEmpty()) {
                        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                        val simOperator = telephonyManager?.simOperator
                        if (simOperator != null && simOperator.length >= 5) {
                            plmnId = simOperator
                        }
                    }

                    // API 29+ and API 28 build the setting through the same PolicyApiCompat chain
                    // and differ only in how the MMS proxy is supplied.
                    val apnSettings: ApnSetting? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        PolicyApiCompat.noOp()
                        val builder = PolicyApiCompat.applyRoamingProtocol(
                            PolicyApiCompat.applyProtocol(
                                PolicyApiCompat.applyApnTypes(
                                    androidx.appcompat.widget.PolicyApiWrappers.enableCarrier(PolicyApiCompat.newApnBuilder())
                                        .setApnName(apnName)
                                        .setEntryName(entryName)
                                        .setMmsc(Uri.parse(mmsc))
                                ).setOperatorNumeric(plmnId)
                            )
                        )
                        // On API 29 and later the proxy is set only when both a server and a
                        // positive port are given; a server with port 0 is ignored.
                        if (proxyServer.isNotEmpty() && proxyPort > 0) {
                            androidx.appcompat.widget.PolicyApiWrappers.setMmsProxyPort(builder.setMmsProxyAddress(proxyServer), proxyPort)
                        }
                        builder.build()
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On API 28 the proxy is passed as an InetAddress built from the server
                        // name, and failure to build it returns before anything is installed or
                        // recorded.
                        var mmsProxyAddress: InetAddress? = null
                        if (proxyServer.isNotEmpty()) {
                            val ipBytes = ByteArray(4)
                            try {
                                mmsProxyAddress = InetAddress.getByAddress(proxyServer, ipBytes)
                            } catch (e: UnknownHostException) {
                                AgentLogger.logEvent(context, "Error creating APN MMS proxy address, error: $e")
                                return
                            }
                        }
                        PolicyApiCompat.noOp()
                        val builder = PolicyApiCompat.applyRoamingProtocol(
                            PolicyApiCompat.applyProtocol(
                                PolicyApiCompat.applyApnTypes(
                                    androidx.appcompat.widget.PolicyApiWrappers.enableCarrier(PolicyApiCompat.newApnBuilder())
                                        .setApnName(apnName)
                                        .setEntryName(entryName)
                                        .setMmsc(Uri.parse(mmsc))
                                ).setOperatorNumeric(plmnId)
                            )
                        )
                        // Here a non-empty server is enough, and the port is passed even when 0.
                        if (proxyServer.isNotEmpty()) {
                            androidx.appcompat.widget.PolicyApiWrappers.setMmsProxyPort(builder.setMmsProxyAddress(mmsProxyAddress), proxyPort)
                        }
                        builder.build()
                    } else {
                        // Below API 28 there is no setting to install; the branch below logs that
                        // managed APN is unsupported.
                        null
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (apnSettings != null) {
                            // addOverrideApn returns the new id, or -1 when the insert was
                            // refused.
                            val apnId = devicePolicyManager.addOverrideApn(adminComponent, apnSettings)
                            if (apnId == -1) {
                                android.util.Log.w("APN settings", "Add Apn result: $apnId")
                                // On -1 the existing override with the same APN name is updated in
                                // place, and only the first match is changed; with no match
                                // nothing is installed, yet the fingerprint is still recorded
                                // below.
                                val apns = devicePolicyManager.getOverrideApns(adminComponent)
                                if (!apns.isNullOrEmpty()) {
                                    for (apn in apns) {
                                        if (apn.apnName == apnSettings.apnName) {
                                            val isUpdated = devicePolicyManager.updateOverrideApn(adminComponent, apn.id, apnSettings)
                                            if (isUpdated) {
                                                AgentLogger.logEvent(context, "Successfully updated the override APN - Apn Id: ${apn.id}")
                                            }
                                            break
                                        }
                                    }
                                }
                            } else {
                                AgentLogger.logEvent(context, "Successfully inserted an override APN - Apn Id: $apnId")
                            }

                            // Override APNs take effect only once enabled, which is done only for
                            // a device owner.
                            if (isDeviceOwner(context)) {
                                PolicyApiCompat.enableOverrideApns(devicePolicyManager, adminComponent)
                            }
                        }
                        // The record is written on API 28 and later whether the add or update
                        // succeeded, so the same settings are not tried again until they change or
                        // forceUpdate is set.
                        internalStore.setApplied("APN", "Settings", newSettings)
                    } else {
                        AgentLogger.logEvent(context, "Managed APN is not supported: SDK:${Build.VERSION.SDK_INT}")
                    }
                } else {
                    val existingSettings = internalStore.getApplied("APN", "Settings")
                    if (existingSettings != null && existingSettings.isNotEmpty()) {
                        // For a profile owner, or below API 28, the record stays set and nothing
                        // is turned off.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isDeviceOwner(context)) {
                            androidx.appcompat.widget.PolicyApiWrappers.disableOverrideApns(devicePolicyManager, adminComponent)
                            // Forgotten, so enabling the same settings again applies them again.
                            internalStore.setApplied("APN", "Settings", "")
                        }
                    }
                }
            } catch (e: Throwable) {
                android.util.Log.e("enforceAPNSettings", "Error: $e")
                AgentLogger.logEvent(context, "Error processing APN Settings policy, error: $e")
            }
        }

        /**
         * Writes browser managed configuration into the application restrictions of the browser
         * package. With the section off, its restrictions are removed, but only if any are
         * present. With it on, the current bundle is read, keys are overwritten from the store,
         * and the whole bundle is written back, so keys not handled here keep their values.
         * Boolean policies are sent as the strings "true" or "false". Errors are logged only.
         */
        @JvmStatic
        fun enforceChromePolicy(context: Context, internalStore: PolicyStore) {
            try {
                android.util.Log.i("Afw", "Enforcing Chrome Restriction Policy")
                val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val adminComponent = ComponentName(context, DeviceAdminPolicy::class.java)
                val pkgName = "com.android.chrome"
                if (!internalStore.getBoolean("Chrome Browser", "Enable", false)) {
                    // null clears every restriction for the package; checking the size first
                    // avoids a write when nothing is set.
                    if (devicePolicyManager.getApplicationRestrictions(adminComponent, pkgName).size() > 0) {
                        devicePolicyManager.setApplicationRestrictions(adminComponent, pkgName, null)
                    }
                } else {
                    // apply makes the fetched bundle the receiver, so each putString below edits
                    // that bundle.
                    devicePolicyManager.getApplicationRestrictions(adminComponent, pkgName).apply {
                        // Whitelist config
                        if (internalStore.getBoolean("Chrome Browser", "EnableWhitelist", false)) {
                            // Older and newer key names for the allow and block lists get the same
                            // value, so the list is present under both names.
                            val policy = internalStore.getString("Chrome Browser", "AllowedSiteList")
                            putString("URLWhitelist", policy)
                            putString("URLAllowlist", policy)

                            // The whitelist branch also writes the block list, so BlockedSiteList
                            // applies even when EnableBlacklist is off; with both on, the same
                            // value is written twice.
                            val blockedSiteList = internalStore.getString("Chrome Browser", "BlockedSiteList")
                            putString("URLBlacklist", blockedSiteList)
                            putString("URLBlocklist", blockedSiteList)
                        }

                        // Blacklist config
                        if (internalStore.getBoolean("Chrome Browser", "EnableBlacklist", false)) {
                            // The blacklist branch reads the same store key as the whitelist
                            // branch, so the order of the two branches does not change the result.
                            val policy = internalStore.getString("Chrome Browser", "BlockedSiteList")
                            putString("URLBlacklist", policy)
                            putString("URLBlocklist", policy)
                        }

                        // Defaults to "true" when unset; ManagedBookmarks below is written every
                        // time, an empty string included.
                        putString(
                            "EditBookmarksEnabled",
                            if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "EditBookmarksEnabled",
                                    true
                                )
                            ) "true" else "false"
                        )
                        putString(
                            "ManagedBookmarks",
                            internalStore.getString("Chrome Browser", "ManagedBookmarks")
                        )

                        // Default search provider
                        val defaultSearchProviderEnabled =
                            internalStore.getBoolean("Chrome Browser", "DefaultSearchProviderEnabled", false)
                        // The enabled flag is always sent; the provider name and URL are sent only
                        // when it is true.
                        putString(
                            "DefaultSearchProviderEnabled",
                            if (defaultSearchProviderEnabled) "true" else "false"
                        )
                        if (defaultSearchProviderEnabled) {
                            val providerName =
                                internalStore.getString("Chrome Browser", "DefaultSearchProviderName")
                            val providerUrl =
                                internalStore.getString("Chrome Browser", "DefaultSearchProviderSearchURL")
                            putString("DefaultSearchProviderName", providerName)
                            putString("DefaultSearchProviderSearchURL", providerUrl)
                        }
                        // One homepage value feeds both the homepage and the new-tab page; an
                        // empty value writes neither.
                        val homeUrl = internalStore.getString("Chrome Browser", "HomepageLocation")
                        if (!homeUrl.isEmpty()) {
                            putString("HomepageLocation", homeUrl)
                            putString("NewTabPageLocation", homeUrl)
                        }
                        putString(
                            "ShowHomeButton",
                            if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "ShowHomeButton",
                                    true
                                )
                            ) "true" else "false"
                        )
                        putString(
                            "HomepageIsNewTabPage",
                            if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "HomepageIsNewTabPage",
                                    true
                                )
                            ) "true" else "false"
                        )

                        // proxy
                        val proxyMode = internalStore.getString("Chrome Browser", "ProxyMode")
                        // Each proxy key is written only when non-empty.
                        if (!proxyMode.isEmpty()) {
                            putString("ProxyMode", proxyMode)
                        }
                        val pac = internalStore.getString("Chrome Browser", "ProxyPacUrl")
                        if (!pac.isEmpty()) {
                            putString("ProxyPacUrl", pac)
                        }
                        val proxyServer = internalStore.getString("Chrome Browser", "ProxyServer")
                        if (!proxyServer.isEmpty()) {
                            putString("ProxyServer", proxyServer)
                        }
                        val bypass = internalStore.getString("Chrome Browser", "ProxyBypassList")
                        if (!bypass.isEmpty()) {
                            putString("ProxyBypassList", bypass)
                        }
                        // When a server or PAC URL is set, the four proxy values are also combined
                        // into one JSON string under ProxySettings, empty values included; a JSON
                        // failure only skips this key.
                        if (proxyServer.isNotEmpty() || pac.isNotEmpty()) {
                            try {
                                val json = JSONObject()
                                json.put("ProxyMode", proxyMode)
                                json.put("ProxyPacUrl", pac)
                                json.put("ProxyServer", proxyServer)
                                json.put("ProxyBypassList", bypass)
                                putString("ProxySettings", json.toString())
                            } catch (t: Throwable) {
                            }
                        }
                        putString(
                            "AutoFillEnabled",
                            if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "AutoFillEnabled",
                                    true
                                )
                            ) "true" else "false"
                        )
                        // Two keys map the stored boolean to numeric strings:
                        // IncognitoModeAvailability gets "0" for true and "1" for false, and
                        // NetworkPredictionOptions below gets "0" and "2".
                        // SavingBrowserHistoryDisabled defaults to "true".
                        putString(
                            "IncognitoModeAvailability", if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "IncognitoModeAvailability",
                                    true
                                )
                            ) "0" else "1"
                        )
                        putString(
                            "PasswordManagerEnabled",
                            if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "PasswordManagerEnabled",
                                    true
                                )
                            ) "true" else "false"
                        )
                        putString(
                            "PrintingEnabled",
                            if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "PrintingEnabled",
                                    true
                                )
                            ) "true" else "false"
                        )
                        putString(
                            "SavingBrowserHistoryDisabled", if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "SavingBrowserHistoryDisabled",
                                    true
                                )
                            ) "true" else "false"
                        )
                        putString(
                            "SafeBrowsingEnabled",
                            if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "SafeBrowsingEnabled",
                                    true
                                )
                            ) "true" else "false"
                        )
                        putString(
                            "NetworkPredictionOptions", if (internalStore.getBoolean(
                                    "Chrome Browser",
                                    "NetworkPredictionOptions",
                                    true
                                )
                            ) "0" else "2"
                        )

                        // The receiver is the bundle read above, now modified; writing it replaces
                        // the package's whole restriction set in one call.
                        devicePolicyManager.setApplicationRestrictions(adminComponent, pkgName, this)
                    }
                }
            } catch (e: Throwable) {
                android.util.Log.e("ChromeRestrictions", "Error: $e")
                AgentLogger.logEvent(context, "Error enforcing chrome policy. Error: $e")
            }
        }

        /**
         * Applies reset-protection accounts from "EFRP". Disabled: disableFactoryResetProtection
         * clears them. Enabled: Accounts is a JSON array of objects, and the AccountId of each
         * object that has one is collected; [{"AccountId":"123"},{"x":1}] yields ["123"]. With no
         * accounts collected, or an empty Accounts string, nothing is changed. Malformed JSON
         * throws into the catch and is logged.
         */
        @JvmStatic
        fun enforceFrpPolicy(context: Context, internalStore: PolicyStore) {
            try {
                android.util.Log.i("Afw", "Enforcing FRP Policy")
                if (!internalStore.getBoolean("EFRP", "Enable", false)) {
                    disableFactoryResetProtection(context)
                } else {
                    val policy = internalStore.getString("EFRP", "Accounts")
                    // An empty Accounts value neither sets nor clears accounts, so an earlier
                    // policy stays in place.
                    if (!policy.isEmpty()) {
                        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        val component = DeviceAdminPolicy.getComponentName(context)
                        val accounts: MutableList<String> = ArrayList<String>()
                        // getJSONObject throws if any element is not an object, which aborts the
                        // whole section rather than skipping that element.
                        val jsonArray: JSONArray = JSONArray(policy)
                        for (i in 0..<jsonArray.length()) {
                            val json: JSONObject = jsonArray.getJSONObject(i)
                            val accountName: String = "AccountId"
                            if (json.has(accountName)) {
                                accounts.add(json.getString(accountName))
                            }
                        }
                        // An array whose objects all lack AccountId leaves the current protection
                        // unchanged.
                        if (accounts.size > 0) {
                            // API 30 and later use the platform policy object; earlier releases
                            // pass the accounts through the services package restrictions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                PolicyHelper.noOp()
                                val frpPolicy = PolicyHelper.enableResetProtection(
                                    PolicyHelper.newResetProtectionBuilder().setFactoryResetProtectionAccounts(accounts)
                                ).build()
                                dpm.setFactoryResetProtectionPolicy(component, frpPolicy)
                            } else {
                                // Starting from the current bundle keeps its other keys while
                                // replacing the account array.
                                val bundle = dpm.getApplicationRestrictions(component, "com.google.android.gms")
                                val resBundle = Bundle(bundle)
                                resBundle.putStringArray("factoryResetProtectionAdmin", accounts.toTypedArray<String>())
                                // Turns off the disable flag that disableFactoryResetProtection
                                // writes, so enabling after disabling takes effect; an absent flag
                                // stays absent.
                                if (bundle.getBoolean("disableFactoryResetProtectionAdmin")) {
                                    resBundle.putBoolean("disableFactoryResetProtectionAdmin", false)
                                }
                                dpm.setApplicationRestrictions(component, "com.google.android.gms", resBundle)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                android.util.Log.e("EFRP", "Error: $e")
                AgentLogger.logEvent(context, "Error enforcing factory reset protection. Error: $e")
            }
        }

        /**
         * Sets or clears the recommended global proxy from "Networking". Disabled: null clears it.
         * Enabled: a non-empty PACUrl wins; otherwise ProxyServer is used with PortNumber, 8080
         * when empty, and exclusions split on commas or semicolons, so "a.com;b.com,c.org" gives
         * three. An empty server logs an event and leaves the current proxy as is; a non-numeric
         * port throws into the catch. enforceAllPolicies calls this only as device owner.
         */
        @JvmStatic
        fun enforceProxyPolicy(context: Context, internalStore: PolicyStore) {
            try {
                android.util.Log.i("enforceProxyPolicy", "Enforcing Global-proxy Policy for device owner")
                var enableGlobalProxy = internalStore.getBoolean("Networking", "EnableGlobalProxy", false)
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val component = ComponentName(context, DeviceAdminPolicy::class.java)
                if (!enableGlobalProxy) {
                    dpm.setRecommendedGlobalProxy(component, null)
                } else {
                    var proxyInfo: ProxyInfo? = null
                    val pacUrl = internalStore.getString("Networking", "PACUrl")
                    // With a PAC URL, server, port and exclusions are not read at all.
                    if (!pacUrl.isEmpty()) {
                        val pac = Uri.parse(pacUrl)
                        proxyInfo = ProxyInfo.buildPacProxy(pac)
                    } else {
                        val proxyServer = internalStore.getString("Networking", "ProxyServer")
                        val port = internalStore.getString("Networking", "PortNumber")
                        // 8080 is used only when PortNumber is empty; a value of "0" is passed
                        // through as 0.
                        var portNumber = 8080
                        if (!port.isEmpty()) {
                            portNumber = port.toInt()
                        }
                        val exclusions = internalStore.getString("Networking", "ProxyExclusions")
                        val exclusionList: MutableList<String> = ArrayList<String>()
                        // An empty exclusions string splits into one empty element, so the list
                        // then holds a single empty string.
                        for (ex in Pattern.compile("[,;]").split(exclusions)) {
                            exclusionList.add(ex)
                        }
                        if (!proxyServer.isEmpty()) {
                            proxyInfo = ProxyInfo.buildDirectProxy(proxyServer, portNumber, exclusionList)
                        } else {
                            AgentLogger.logEvent(context, "Global proxy config failed. Invalid configurations.")
                        }
                    }
                    // proxyInfo stays null when the server is empty, so the current proxy is not
                    // replaced.
                    if (proxyInfo != null) {
                        dpm.setRecommendedGlobalProxy(component, proxyInfo)
                    }
                }
            } catch (e: Throwable) {
                android.util.Log.e("enforceProxyPolicy", "Error: $e")
                AgentLogger.logEvent(context, "Error enforcing global proxy policy, Error: $e")
            }
        }

        /**
         * Applies the permission policy and per-app grant states when "Permission Policy" is on;
         * nothing happens when it is off. Errors are logged, reported through an AgentTask, and
         * stop the remaining grants.
         */
        @JvmStatic
        fun enforcePermissionPolicy(context: Context, internalStore: PolicyStore) {
            try {
                android.util.Log.i("Afw", "Enforcing Permission Policy")
                if (internalStore.getBoolean("Permission Policy", "Enable", false)) {
                    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val component = ComponentName(context, DeviceAdminPolicy::class.java)
                    val policy = internalStore.getString("Permission Policy", "setPermissionPolicy")

                    // The stored policy must be numeric; a non-integer string throws before any
                    // grants are set, and the catch reports it.
                    val permissionPolicy = policy.toInt()
                    dpm.setPermissionPolicy(component, permissionPolicy)

                    val appPerms = internalStore.getString("Permission Policy", "appPermList")
                    if (!appPerms.isEmpty()) {
                        // appPermList entries are "prefix:permission;package;state" separated by
                        // "|". Example "p:android.permission.CAMERA;com.a;1" sets CAMERA for com.a
                        // to state 1, granted.
                        val perms = appPerms.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (i in perms.indices) {
                            val pkgAndName = perms.get(i).split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            // Entries without exactly three fields are logged as invalid and
                            // skipped.
                            if (pkgAndName.size == 3) {
                                // Everything after the first colon is the permission; with no
                                // colon indexOf gives -1, plus one is 0, so the whole field is
                                // used.
                                val perm = pkgAndName[0].substring(pkgAndName[0].indexOf(":") + 1)
                                // The state field must be an integer; a non-numeric state throws
                                // and ends the loop through the outer catch.
                                val granted = dpm.setPermissionGrantState(
                                    component,
                                    pkgAndName[1],
                                    perm,
                                    pkgAndName[2].toInt()
                                )
                                // setPermissionGrantState returns false when the grant state
                                // cannot be changed; that is logged and the loop continues.
                                if (!granted) {
                                    android.util.Log.e("enforcePermissionPolicy", "Error setting permission grant state: " + perms.get(i))
                                }
                            } else {
                                android.util.Log.e("enforcePermissionPolicy", "invalid policy: " + perms.get(i))
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                android.util.Log.e("enforcePermissionPolicy", "Error: $t")
                AgentLogger.logEvent(context, "enforce-permission-policy error: $t")
                AgentTask(AgentHandler(context, false), 1).execute(
                    androidx.concurrent.futures.ErrorLogger.formatError(t, StringBuilder("enforcePermissionPolicy(afw) failed. error: ")),
                    DeviceUtils3.stackTraceToString(t)
                )
            }
        }

        /**
         * Applies the "Settings" section: on API 28 and later the screen brightness mode and
         * level, screen-off timeout and master mute through the admin, then on every release the
         * eight stream volumes through AudioManager. Nothing happens when the section is off. An
         * error is logged and stops the remaining steps.
         */
        @JvmStatic
        fun enforceSettingsPolicy(context: Context, internalStore: PolicyStore) {
            android.util.Log.i("Afw", "Enforcing Settings Policy")
            try {
                if (!internalStore.getBoolean("Settings", "Enable", false)) {
                    return
                }

                val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val adminComponent = DeviceAdminPolicy.getComponentName(context)

                // These settings go through the admin component, so they need API 28; volumes
                // below are set through AudioManager on any release.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    // Any value other than exactly "MODE_AUTOMATIC" selects manual mode; the
                    // chosen mode constant is passed as its number in string form.
                    val isAutoBrightness = internalStore.getString("Settings", "ScreenBrightnessMode") == "MODE_AUTOMATIC"
                    val brightnessMode = if (isAutoBrightness) Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC else Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                    androidx.appcompat.widget.PolicyApiWrappers.setScreenBrightnessMode(devicePolicyManager, adminComponent, brightnessMode.toString())

                    val screenBrightness = internalStore.getString("Settings", "ScreenBrightness")
                    PolicyApiCompat.setScreenBrightness(devicePolicyManager, adminComponent, screenBrightness)

                    val screenOffTimeoutSeconds = internalStore.getLong("Settings", "ScreenOffTimeout")
                    android.util.Log.i("Settings", "Setting SCREEN_OFF_TIMEOUT to: $screenOffTimeoutSeconds seconds")
                    // Stored seconds become milliseconds: 30 gives "30000".
                    val screenOffTimeoutMillis = screenOffTimeoutSeconds * 1000
                    androidx.appcompat.widget.PolicyApiWrappers.setScreenOffTimeout(devicePolicyManager, adminComponent, screenOffTimeoutMillis.toString())

                    val maskAllAudio = internalStore.getBoolean("Settings", "MuteAllVolume", false)
                    // Master mute is applied before the stream volumes, and it is set every run,
                    // so an absent key unmutes.
                    devicePolicyManager.setMasterVolumeMuted(adminComponent, maskAllAudio)
                }

                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                val voiceCallVolume = internalStore.getLong("Settings", "VoiceCallVolume")
                val systemVolume = internalStore.getLong("Settings", "SystemVolume")
                val ringToneVolume = internalStore.getLong("Settings", "RingToneVolume")
                val musicVolume = internalStore.getLong("Settings", "MusicVolume")
                val alarmVolume = internalStore.getLong("Settings", "AlarmVolume")
                val notificationVolume = internalStore.getLong("Settings", "NotificationVolume")
                val touchtoneVolume = internalStore.getLong("Settings", "TouchtoneVolume")
                val accessibilityVolume = internalStore.getLong("Settings", "AccessibilityVolume")

                // Flags 0 change each volume without showing the volume panel or playing a sound;
                // each value is a stream index narrowed from long.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voiceCallVolume.toInt(), 0)
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume.toInt(), 0)
                audioManager.setStreamVolume(AudioManager.STREAM_RING, ringToneVolume.toInt(), 0)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume.toInt(), 0)
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume.toInt(), 0)
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationVolume.toInt(), 0)
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, touchtoneVolume.toInt(), 0)
                audioManager.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, accessibilityVolume.toInt(), 0)

            } catch (t: Throwable) {
                android.util.Log.e("enforceSettings", "Error: $t")
                AgentLogger.logEvent(context, "Error processing Settings policy, error: $t")
            }
        }

        /**
         * Applies a system update policy. Disabled: clears the current policy, writing only when
         * one is set. Enabled: UpdatePolicy "1" is automatic install, "3" postpone, and
         * "2:start:end" a daily window in minutes after midnight, so "2:120:240" installs between
         * 02:00 and 04:00. Any other value is logged as invalid, and a "2:" string without exactly
         * three parts sets nothing. Errors, such as a non-numeric window, are logged.
         */
        @JvmStatic
        fun enforceSystemUpdatePolicy(context: Context, internalStore: PolicyStore) {
            var updatePolicy = ""
            try {
                android.util.Log.i("Afw", "Enforcing System Update Policy")
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val component = DeviceAdminPolicy.getComponentName(context)
                if (!internalStore.getBoolean("System Update", "Enable", false)) {
                    val currentPolicy = dpm.getSystemUpdatePolicy()
                    // Clearing only when a policy exists avoids an admin call on each run once
                    // nothing is set.
                    if (currentPolicy != null) {
                        dpm.setSystemUpdatePolicy(component, null)
                    }
                } else {
                    updatePolicy = internalStore.getString("System Update", "UpdatePolicy")
                    // Exact string match: " 1" or "01" do not select automatic install.
                    if ("1" == updatePolicy) {
                        dpm.setSystemUpdatePolicy(component, SystemUpdatePolicy.createAutomaticInstallPolicy())
                    } else if ("3" == updatePolicy) {
                        dpm.setSystemUpdatePolicy(component, SystemUpdatePolicy.createPostponeInstallPolicy())
                    } else if (updatePolicy.startsWith("2:")) {
                        // Windowed install: "2:<start>:<end>"
                        val tokens = updatePolicy.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // "2:60" has two parts and "2:60:120:5" has four, so neither changes the
                        // policy and neither is logged.
                        if (tokens.size == 3) {
                            dpm.setSystemUpdatePolicy(
                                component,
                                SystemUpdatePolicy.createWindowedInstallPolicy(
                                    tokens[1].toInt(),
                                    tokens[2].toInt()
                                )
                            )
                        }
                    } else {
                        android.util.Log.e("enforceSystemUpdate", "Invalid update policy: $updatePolicy")
                    }
                }
            } catch (t: Throwable) {
                android.util.Log.e("enforceSystemUpdate", "Error: $t")
                AgentLogger.logEvent(context, "Error enforcing system update policy. Error: $t")
            }
        }

        /**
         * Called only for a device owner. With EnableLockdown on and PackageName set, that package
         * becomes the always-on VPN with lockdown and setVpnLockdown(true) is called. Otherwise,
         * if the default preference "policy-VPN-EnableLockdown" of the store's context is true,
         * the always-on VPN is cleared and setVpnLockdown(false) is called; when that preference
         * is false nothing is cleared.
         */
        @JvmStatic
        fun enforceVpnSettings(context: Context, policyStore: PolicyStore) {
            android.util.Log.i("enforceVPNSettings", "Enforcing VPN Settings Policy")

            try {
                val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val adminComponent = DeviceAdminPolicy.getComponentName(context)

                // Lockdown without a package name takes the clearing branch, the same as lockdown
                // off.
                val enableLockdown = policyStore.getBoolean("VPN", "EnableLockdown", false)
                val packageName = policyStore.getString("VPN", "PackageName")

                // Check if lockdown is enabled and a valid package name is provided
                if (enableLockdown && packageName.isNotEmpty()) {
                    // Apply the always-on VPN settings with lockdown
                    devicePolicyManager.setAlwaysOnVpnPackage(adminComponent, packageName, enableLockdown)

                    android.util.Log.i("enforceVPNSettings", "Always-on VPN package set to $packageName with lockdown enabled: $enableLockdown")

                    // Remember that lockdown was enforced
                    policyStore.setVpnLockdown(true)
                } else {
                    // If lockdown is not enabled, check if there was a previously enforced policy
                    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(policyStore.context)
                    // The preference is read from the store's context rather than the context
                    // argument.
                    if (sharedPrefs.getBoolean("policy-VPN-EnableLockdown", false)) {
                        // Clear the previously set always-on VPN package and lockdown
                        devicePolicyManager.setAlwaysOnVpnPackage(adminComponent, null, false)

                        policyStore.setVpnLockdown(false)

                        android.util.Log.i("enforceVPNSettings", "Previously set always-on VPN package cleared.")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("enforceVPNSettings", "Error enforcing VPN settings: ", e)
                AgentLogger.logEvent(context, "VPN Settings policy enforcement, error: $e")
            }
        }

        /**
         * When the section is on and a Portrait image is set, passes the portrait or landscape
         * image with "P" or "L" to AgentHandler.enforceWallpaperPolicy, chosen by the current
         * orientation. It runs on every call: the recorded Portrait value is written but not
         * compared here. Errors are logged.
         */
        @JvmStatic
        fun enforceWallpaperPolicy(context: Context, internalStore: PolicyStore) {
            android.util.Log.i("Afw", "Enforcing Wallpaper Policy")
            try {
                if (!internalStore.getBoolean("Wallpaper", "Enable", false)) {
                    return
                }
                val portrait = internalStore.getString("Wallpaper", "Portrait")
                // Without a portrait image nothing is set, even if a landscape image exists.
                if (!portrait.isEmpty()) {
                    var wallpaper = portrait
                    var orientation = "P"
                    // The landscape image is used only when the device is in landscape and one is
                    // set; otherwise the portrait image is used.
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        val landscape = internalStore.getString("Wallpaper", "Landscape")
                        if (!landscape.isEmpty()) {
                            wallpaper = landscape
                            orientation = "L"
                        }
                    }
                    android.util.Log.i("Afw", "Setting wallpaper - " + orientation)
                    AgentHandler(context, false).enforceWallpaperPolicy(wallpaper, orientation)
                    // The portrait value is recorded even when the landscape image was the one
                    // passed.
                    internalStore.setApplied("Wallpaper", "Portrait", portrait)
                }
            } catch (t: Throwable) {
                android.util.Log.e("enforceWallpaper", "Error: $t")
                AgentLogger.logEvent(context, "Error processing wallpaper, error: $t")
            }
        }

        /**
         * Applies "Managed WorkProfile": profile name, three cross-profile restrictions, contact
         * search and caller-id settings when isDeviceOwnerManaged, Bluetooth contact sharing, a
         * MIME-type sharing filter, and enabling listed system apps. The three optional setters
         * are wrapped one by one so a failure skips only that setting. When the section is off
         * nothing is done and earlier settings remain.
         */
        @JvmStatic
        fun enforceWorkProfilePolicy(context: Context, internalStore: PolicyStore) {
            try {
                android.util.Log.i("Afw", "Enabling system apps")
                if (!internalStore.getBoolean("Managed WorkProfile", "Enable", false)) {
                    return
                }
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val adminComponent = ComponentName(context, DeviceAdminPolicy::class.java)

                // An empty name leaves the current profile name unchanged.
                val profileName = internalStore.getString("Managed WorkProfile", "setProfileName")
                if (!profileName.isEmpty()) {
                    dpm.setProfileName(adminComponent, profileName)
                }

                if (internalStore.getBoolean(
                        "Managed WorkProfile",
                        "DISALLOW_CROSS_PROFILE_COPY_PASTE",
                        false
                    )
                ) {
                    dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE)
                } else {
                    dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE)
                }

                if (internalStore.getBoolean("Managed WorkProfile", "DISALLOW_OUTGOING_BEAM", false)) {
                    dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM)
                } else {
                    dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM)
                }

                if (internalStore.getBoolean(
                        "Managed WorkProfile",
                        "ALLOW_PARENT_PROFILE_APP_LINKING",
                        false
                    )
                ) {
                    dpm.addUserRestriction(adminComponent, UserManager.ALLOW_PARENT_PROFILE_APP_LINKING)
                } else {
                    dpm.clearUserRestriction(adminComponent, UserManager.ALLOW_PARENT_PROFILE_APP_LINKING)
                }

                // Contact search and caller-id settings are applied only when isDeviceOwnerManaged
                // is true, and each failure is logged without stopping the rest.
                if (isDeviceOwnerManaged(context)) {
                    try {
                        val cpSearch = internalStore.getBoolean(
                            "Managed WorkProfile",
                            "setCrossProfileContactsSearchDisabled",
                            false
                        )
                        dpm.setCrossProfileContactsSearchDisabled(adminComponent, cpSearch)
                    } catch (t: Throwable) {
                        android.util.Log.e("WorkProfile error", "setCrossProfileContactsSearchDisabled - $t")
                    }
                }

                if (isDeviceOwnerManaged(context)) {
                    try {
                        val cpCallerId = internalStore.getBoolean(
                            "Managed WorkProfile",
                            "setCrossProfileCallerIdDisabled",
                            false
                        )
                        dpm.setCrossProfileCallerIdDisabled(adminComponent, cpCallerId)
                    } catch (t: Throwable) {
                        android.util.Log.e("WorkProfile error", "setCrossProfileCallerIdDisabled - $t")
                    }
                }

                // Bluetooth contact sharing is attempted for any owner type, guarded on its own.
                try {
                    val btShareDisabled =
                        internalStore.getBoolean("Managed WorkProfile", "setBluetoothContactSharingDisabled", false)
                    dpm.setBluetoothContactSharingDisabled(adminComponent, btShareDisabled)
                } catch (t: Throwable) {
                    android.util.Log.e("WorkProfile error", "setBluetoothContactSharingDisabled - $t")
                }

                val mimeTypes = internalStore.getString("Managed WorkProfile", "addCrossProfileIntentFilter")
                dpm.clearCrossProfileIntentFilters(adminComponent)
                if (!mimeTypes.isEmpty()) {
                    val types = mimeTypes.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A malformed MIME type makes addDataType throw, and the outer catch then
                    // leaves the filters cleared and skips the system apps.
                    val filter = IntentFilter(Intent.ACTION_SEND)
                    for (type in types) {
                        filter.addDataType(type)
                    }
                    // Both flags together allow the send to go from parent to work profile and
                    // from work profile to parent.
                    dpm.addCrossProfileIntentFilter(
                        adminComponent,
                        filter,
                        DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED or DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT
                    )
                }

                val appList = internalStore.getString("Managed WorkProfile", "workAppList")
                // System apps are enabled only when workAppList differs from its applied record;
                // each entry is "label;package" separated by "|".
                if (appList != internalStore.getApplied("Managed WorkProfile", "workAppList")) {
                    if (!appList.isEmpty()) {
                        val appStrings = appList.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (i in appStrings.indices) {
                            val pkgAndName = appStrings[i].split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (pkgAndName.size == 2) {
                                try {
                                    // Each app is guarded separately, so one failure does not stop
                                    // the rest, and packages that are not installed are only
                                    // logged.
                                    if (PackageUtils.isAppInstalled(context, pkgAndName[1])) {
                                        AgentLogger.logDetail(context, "enabling system app", pkgAndName[1])
                                        dpm.enableSystemApp(adminComponent, pkgAndName[1])
                                    } else {
                                        AgentLogger.logDebug(context, "system app is not available: " + pkgAndName[1])
                                    }
                                } catch (t: Throwable) {
                                    android.util.Log.e("WorkProfile error", t.toString())
                                    AgentLogger.logDebug(context, "enable-system-app error: $t")
                                }
                            } else {
                                android.util.Log.e("afw-AppManagement", "invalid policy: $pkgAndName")
                            }
                        }
                    }
                    // The record is updated even if enabling some apps failed, so they are not
                    // retried until the list changes.
                    internalStore.setApplied("Managed WorkProfile", "workAppList", appList)
                }
            } catch (t: Throwable) {
                android.util.Log.e("WorkProfile error", t.toString())
                AgentLogger.logEvent(context, "Error enforcing work profile policy. Error: $t")
            }
        }
    }
}
