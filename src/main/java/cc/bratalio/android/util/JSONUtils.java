/*
 * Converts between JSON text and Java maps and lists, in both directions. json2map/json2maplist
 * and map2json/maplist2json work on one level only and store every value as a String. The toJson,
 * toMap and toList families recurse through nested data. mapToJsonobj/listToJsonarr and
 * toJsonobjValue call each other on the writing side, and jsonobjToMap/jsonarrToList and
 * toBasicValue do the same on the reading side. In both directions, one flag keeps nulls as JSON
 * null or Java null, and isSimple turns every leaf into a string. The class holds no state, and
 * the parsing methods print any exception and return null.
 */
package cc.bratalio.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json转换成map
 *
 * @see org.json.JSONObject;
 */

public class JSONUtils {


    /**
     * json转map
     *
     * @param json json
     * @return Map 返回null为解析失败
     */
    public static Map<String, String> json2map(String json) {
        // map stays null unless the trimmed text starts with { and ends with } and then parses. A
        // null return therefore covers three cases: null input, non-object text such as a
        // top-level array, and a parse error.
        Map<String, String> map = null;
        if (json != null) {
            try {
                json = json.trim();
                // 如果不是以{}包括类似"[{...}]"这种不算
                if (json.startsWith("{") && json.endsWith("}")) {
                    JSONObject jsonobject = new JSONObject(json);
                    Iterator<String> keyiterator = jsonobject.keys();
                    map = new HashMap<String, String>();
                    while (keyiterator.hasNext()) {
                        String key = keyiterator.next();
                        // Android's getString converts any value to text, so for
                        // {"a":1,"b":{"c":2}} the map holds a→"1" and b→"{\"c\":2}". Nested
                        // objects are kept as their JSON text and are not expanded.
                        String value = jsonobject.getString(key);
                        map.put(key, value);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Drops any partly filled map, so a failure partway through never returns a
                // half-read object.
                map = null;
            }
        }
        return map;
    }

    /**
     * json转maplist<Map<>>
     *
     * @param json json
     * @return List<Map<String, String>> 返回null为解析失败
     */
    public static List<Map<String, String>> json2maplist(String json) {
        // Accepts only text wrapped in [ and ]. Any other input leaves the result null.
        List<Map<String, String>> list = null;
        if (json != null) {
            try {
                json = json.trim();
                // 如果是"[{...}]"类似这种才能解析
                if (json.startsWith("[") && json.endsWith("]")) {
                    // The list is created before the array is parsed, which is why the catch block
                    // has to reset it to null.
                    list = new ArrayList<Map<String, String>>();
                    JSONArray jsonarray = new JSONArray(json);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        // getJSONObject throws for an element that is not an object, so an array
                        // like [{"a":1},2] fails as a whole and returns null.
                        JSONObject jsonobj = jsonarray.getJSONObject(i);
                        // jsonobj2map reports its own errors as null, and that null is added to
                        // the list as it is.
                        Map<String, String> map = jsonobj2map(jsonobj);
                        list.add(map);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            }
        }
        return list;
    }

    /**
     * Flattens one object into a map of Strings using the same getString conversion as json2map.
     * It prints any exception and returns null instead of throwing.
     */
    private static Map<String, String> jsonobj2map(JSONObject jsonobject) {
        try {
            Iterator<String> keyiterator = jsonobject.keys();
            Map<String, String> map = new HashMap<String, String>();
            while (keyiterator.hasNext()) {
                String key = keyiterator.next();
                String value = jsonobject.getString(key);
                map.put(key, value);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * map转json，value只能是String
     *
     * @param map map
     * @return String 返回null为解析失败
     */
    public static String map2json(Map map) {
        // Keys are cast to String, so a map with any other key type throws ClassCastException. The
        // catch leaves json null.
        String json = null;
        String value = null;
        if (map != null) {
            try {
                JSONObject jsonobj = new JSONObject();
                Iterator keyiterator = map.keySet().iterator();
                while (keyiterator.hasNext()) {
                    String key = (String) keyiterator.next();
                    Object object = map.get(key);
                    // Null values become empty strings and other values use toString, so {a=null,
                    // b=3} gives {"a":"","b":"3"} and nested maps are written as their toString
                    // text.
                    if (object != null) {
                        value = object.toString();

                    } else {
                        value = "";
                    }
                    jsonobj.put(key, value);
                }
                // json is assigned only after every entry has been put, so an error halfway
                // through returns null rather than partial output.
                json = jsonobj.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * list转json
     *
     * @param list list<map<>>，Map的value只能是String
     * @return String
     */
    public static String maplist2json(List list) {
        // This method has no try block, so a ClassCastException from an element that is not a Map
        // reaches the caller. Elements keep their list order.
        String json = null;
        if (list != null) {
            JSONArray jsonarray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                Map map = (Map) list.get(i);
                // map2jsonobj applies the same per-entry rule as map2json and returns null if any
                // key is not a String.
                JSONObject jsonobj = map2jsonobj(map);
                jsonarray.put(jsonobj);
            }
            json = jsonarray.toString();
        }
        return json;
    }

    /**
     * Same entry rules as map2json, but it returns the JSONObject itself so maplist2json can add
     * it to an array.
     */
    private static JSONObject map2jsonobj(Map map) {
        JSONObject obj = null;
        String value = null;
        try {
            obj = new JSONObject();
            Iterator keyIterator = map.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                Object object = map.get(key);
                if (object != null) {
                    value = object.toString();

                } else {
                    value = "";
                }
                obj.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    /**
     * map or list 转json
     *
     * @param obj map or list
     * @return String [null]表示参数对象不合法
     */
    public static String toJson(Object obj) {
        // Chooses by runtime type, and any other argument, including null, returns null. With both
        // flags off, Strings, Integers, Longs, Booleans, Doubles and Floats stay typed and null
        // leaves become "". For example, {a=1, b=null, c=[x, 2.5]} gives
        // {"a":1,"b":"","c":["x",2.5]}.
        if (obj instanceof Map) {
            return mapToJsonobj((Map) obj, false, false).toString();

        } else if (obj instanceof List) {
            return listToJsonarr((List) obj, false, false).toString();
        }
        return null;
    }

    /**
     * map or list 转json ，并保留null值
     *
     * @param obj map or list
     * @return String [null]表示参数对象不合法
     */
    public static String toOriginalJson(Object obj) {
        // keepNullValue is true here, so a null leaf is written as JSONObject.NULL and prints as a
        // real JSON null: {b=null} gives {"b":null}.
        if (obj instanceof Map) {
            return mapToJsonobj((Map) obj, true, false).toString();

        } else if (obj instanceof List) {
            return listToJsonarr((List) obj, true, false).toString();
        }
        return null;
    }

    /**
     * map or list 转json ，非map或list的值都转成String
     *
     * @param obj map or list
     * @return String
     */
    public static String toSimpleJson(Object obj) {
        // isSimple is true here, so every leaf becomes text: {a=1, b=true, c=null} gives
        // {"a":"1","b":"true","c":""}. Nested maps and lists still become JSON objects and arrays.
        if (obj instanceof Map) {
            return mapToJsonobj((Map) obj, false, true).toString();

        } else if (obj instanceof List) {
            return listToJsonarr((List) obj, false, true).toString();
        }
        return null;
    }

    /**
     * Each key is read through an unchecked Iterator<String>, so a key that is not a String fails
     * when it is assigned. The whole object then comes back null. Each value goes through
     * toJsonobjValue, which may call back in here for nested maps.
     */
    private static JSONObject mapToJsonobj(Map map, boolean keepNullValue,
                                           boolean isSimple) {
        try {
            JSONObject obj = new JSONObject();
            Iterator<String> keyIterator = map.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                Object obj2 = map.get(key);
                obj2 = toJsonobjValue(obj2, keepNullValue, isSimple);
                obj.put(key, obj2);
            }
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps element order and converts each element with the same flags. Nested maps handle their
     * own exceptions inside mapToJsonobj.
     */
    private static JSONArray listToJsonarr(List list, boolean keepNullValue,
                                           boolean isSimple) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            obj = toJsonobjValue(obj, keepNullValue, isSimple);
            arr.put(obj);
        }
        return arr;
    }

    /**
     * Decides how each value is written. Maps and lists recurse with the same flags. In simple
     * mode every other value becomes text, with null as "". Otherwise, String, Integer, Long,
     * Boolean, Double and Float pass through unchanged, and other types such as Short, Character
     * or a custom object are written as their toString.
     */
    private static Object toJsonobjValue(Object obj, boolean keepNullValue,
                                         boolean isSimple) {
        if (obj instanceof Map) {
            obj = mapToJsonobj((Map) obj, keepNullValue, isSimple);
        } else if (obj instanceof List) {
            obj = listToJsonarr((List) obj, keepNullValue, isSimple);
        } else {
            if (isSimple) {
                if (obj != null) {
                    obj = obj.toString();
                } else {
                    obj = "";
                }
            } else {
                if (!(obj instanceof String || obj instanceof Integer
                        || obj instanceof Long || obj instanceof Boolean
                        || obj instanceof Double || obj instanceof Float)) {
                    if (obj != null) {
                        obj = obj.toString();
                    } else if (keepNullValue) {
                        obj = JSONObject.NULL;
                    } else {
                        obj = "";
                    }
                }
            }
        }
        return obj;
    }

    /**
     * json 转 map
     *
     * @param json json
     * @return Map [null]为非法json
     */
    public static Map toMap(String json) {
        // Accepts only brace-wrapped text and uses the default flags. Nested objects become Map
        // and nested arrays become List, with JSON null read as "".
        Map map = null;
        if (json != null) {
            try {
                json = json.trim();
                if (json.startsWith("{") && json.endsWith("}")) {
                    JSONObject jsonobj = new JSONObject(json);
                    map = jsonobjToMap(jsonobj, false, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * json 转 map,并保留json中的null值
     *
     * @param json json
     * @return Map [null]为非法json
     */
    public static Map toOriginalMap(String json) {
        Map map = null;
        if (json != null) {
            try {
                json = json.trim();
                if (json.startsWith("{") && json.endsWith("}")) {
                    JSONObject jsonobj = new JSONObject(json);
                    // keepOriginalValue is true here, so JSON null comes back as Java null:
                    // {"a":null} gives {a=null} instead of {a=""}.
                    map = jsonobjToMap(jsonobj, true, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * json 转 map，非对象或数组的值都转成String，null转成""
     *
     * @param json json
     * @return Map [null]为非法json
     */
    public static Map toSimpleMap(String json) {
        Map map = null;
        if (json != null) {
            try {
                json = json.trim();
                if (json.startsWith("{") && json.endsWith("}")) {
                    JSONObject jsonobj = new JSONObject(json);
                    // Simple mode turns every leaf into text: {"n":2,"f":false,"z":null} gives
                    // {n="2", f="false", z=""}. Nested objects and arrays still become Map and
                    // List.
                    map = jsonobjToMap(jsonobj, false, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * json转list
     *
     * @param json json
     * @return List [null]为非法json
     */
    public static List toList(String json) {
        List list = null;
        if (json != null) {
            try {
                json = json.trim();
                if (json.startsWith("[") && json.endsWith("]")) {
                    JSONArray jsonarr = new JSONArray(json);
                    // The array counterpart of toMap, with the same default flags. Text that
                    // starts with { returns null here.
                    list = jsonarrToList(jsonarr, false, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * json转list，并保留null值
     *
     * @param json json
     * @return List [null]为非法json
     */
    public static List toOriginalList(String json) {
        List list = null;
        if (json != null) {
            try {
                json = json.trim();
                if (json.startsWith("[") && json.endsWith("]")) {
                    JSONArray jsonarr = new JSONArray(json);
                    // Same as toList, but JSON null elements come back as Java null: [1,null]
                    // gives [1, null].
                    list = jsonarrToList(jsonarr, true, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * json转list，非对象或数组的值都转成String，null转成""
     *
     * @param json json
     * @return List [null]为非法json
     */
    public static List toSimplelList(String json) {
        List list = null;
        if (json != null) {
            try {
                json = json.trim();
                if (json.startsWith("[") && json.endsWith("]")) {
                    JSONArray jsonarr = new JSONArray(json);
                    // Same as toList, but every leaf element becomes text, with null as "":
                    // [1,true,null] gives ["1", "true", ""].
                    list = jsonarrToList(jsonarr, false, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Fills a HashMap, so the key order of the JSON text is not kept. Each value goes through
     * toBasicValue, which calls back in here for nested objects. Any exception returns null for
     * this level.
     */
    private static Map jsonobjToMap(JSONObject json, boolean keepOriginalValue,
                                    boolean isSimple) {
        try {
            Iterator<String> keyIterator = json.keys();
            Map map = new HashMap();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                // get returns JSONObject.NULL for a JSON null, not Java null. toBasicValue maps it
                // according to the flags.
                Object obj = json.get(key);
                obj = toBasicValue(obj, keepOriginalValue, isSimple);
                map.put(key, obj);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Keeps index order. Each element is converted with toBasicValue, which may recurse into
     * jsonobjToMap or back into this method.
     */
    private static List jsonarrToList(JSONArray jsonarr,
                                      boolean keepOriginalValue, boolean isSimple) {
        try {
            List list = new ArrayList();
            for (int i = 0; i < jsonarr.length(); i++) {
                Object obj = jsonarr.get(i);
                obj = toBasicValue(obj, keepOriginalValue, isSimple);
                list.add(obj);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Decides how each parsed value is returned. Objects and arrays recurse. In simple mode every
     * other value becomes its text. Otherwise, values parsed as String, Integer, Long, Boolean or
     * Double pass through unchanged, while the JSONObject.NULL sentinel falls into the last
     * branch.
     */
    private static Object toBasicValue(Object obj, boolean keepOriginalValue,
                                       boolean isSimple) {
        if (obj instanceof JSONObject) {
            obj = jsonobjToMap((JSONObject) obj, keepOriginalValue, isSimple);
        } else if (obj instanceof JSONArray) {
            obj = jsonarrToList((JSONArray) obj, keepOriginalValue, isSimple);
        } else {
            if (isSimple) {
                // The NULL.equals check is needed because JSON null arrives as the JSONObject.NULL
                // sentinel. Without it, a null would become the text "null" instead of "".
                if (obj != null && !JSONObject.NULL.equals(obj)) {
                    obj = obj.toString();
                } else {
                    obj = "";
                }
            } else {
                if (!(obj instanceof String || obj instanceof Integer
                        || obj instanceof Long || obj instanceof Boolean
                        || obj instanceof Double || obj instanceof Float)) {
                    if (obj != null && !JSONObject.NULL.equals(obj)) {
                        obj = obj.toString();
                    } else if (keepOriginalValue) {
                        // With keepOriginalValue set, a JSON null becomes Java null in the result.
                        // Otherwise it becomes an empty string.
                        obj = null;
                    } else {
                        obj = "";
                    }
                }
            }
        }
        return obj;
    }
}
