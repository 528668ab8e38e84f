package com.galvivo.base

import android.content.Context
import android.util.Xml
import com.prilerex.hivecore.HiveContext
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.InputStream

/**
 * Resources looked up by name (the SDK ships as a library, so its R ids are not constants for the
 * code that uses them), and small file helpers.
 */
object Resource {

    private fun getId(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    fun getViewId(context: Context, name: String): Int = getId(context, name, "id")

    fun getLayoutId(context: Context, name: String): Int = getId(context, name, "layout")

    fun getDrawableId(context: Context, name: String): Int = getId(context, name, "drawable")

    /** The colour itself (not its id); 0 when there is no such colour. */
    fun getColor(context: Context, name: String): Int {
        val id = getId(context, name, "color")
        return if (id == 0) 0 else context.resources.getColor(id, context.theme)
    }

    /**
     * A string in the game's language (HiveContext's localized context); null when there is no
     * such string, so callers can fall back to their own text.
     */
    fun getString(name: String): String? {
        return try {
            val context = HiveContext.resourceContext
            val id = getId(context, name, "string")
            if (id == 0) null else context.getString(id)
        } catch (e: Exception) {
            null
        }
    }

    /** [relativePath] is under the app's files directory. */
    fun isExistFile(context: Context, relativePath: String): Boolean =
        File(context.filesDir, relativePath).exists()

    fun readFile(file: File): ByteArray? {
        return try {
            if (file.exists()) file.readBytes() else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun writeFile(file: File, data: String) {
        file.parentFile?.mkdirs()
        file.writeText(data, Charsets.UTF_8)
    }

    /** res/raw/[name] of the app, or null when it has none. */
    fun openRawResource(context: Context, name: String): InputStream? {
        val id = getId(context, name, "raw")
        if (id == 0) return null
        return try {
            context.resources.openRawResource(id)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads an XML document into JSON, as hive_config is read:
     * - the root element becomes the single key of the result: `{"properties": {...}}`;
     * - an element with only text (or nothing) becomes that text, trimmed;
     * - attributes become "@name" keys of the element's object;
     * - a child name seen once gives an object or a string, a repeated one a JSONArray.
     * An element with attributes or children and text as well keeps the text under "#text".
     * Returns null on a read or parse error.
     */
    fun readXmlToJSON(inputStream: InputStream): JSONObject? {
        return try {
            inputStream.use { stream ->
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(stream, null)
                var event = parser.eventType
                while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                    event = parser.next()
                }
                if (event != XmlPullParser.START_TAG) return null
                val rootName = parser.name
                JSONObject().put(rootName, readElement(parser))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // The parser stands on a START_TAG; on return it stands on the matching END_TAG.
    private fun readElement(parser: XmlPullParser): Any {
        val obj = JSONObject()
        for (i in 0 until parser.attributeCount) {
            obj.put("@" + parser.getAttributeName(i), parser.getAttributeValue(i))
        }
        val text = StringBuilder()
        var hasChildren = false
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    hasChildren = true
                    val name = parser.name
                    val child = readElement(parser)
                    when (val existing = obj.opt(name)) {
                        null -> obj.put(name, child)
                        is JSONArray -> existing.put(child)
                        else -> obj.put(name, JSONArray().put(existing).put(child))
                    }
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF -> text.append(parser.text)
                XmlPullParser.END_TAG -> break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        val value = text.toString().trim()
        if (!hasChildren && obj.length() == 0) return value
        if (value.isNotEmpty()) obj.put("#text", value)
        return obj
    }
}
