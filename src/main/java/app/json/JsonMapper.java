/*
 * Builds Java objects from JSON text by reflection. parse reads the first JSON value and hands
 * objects to parseObject and arrays to parseArray; those two call each other to handle nesting.
 * parseObject creates an instance of the given class and copies matching keys into its public
 * fields. For list fields, it takes the element type from the field's generic type argument.
 */
package app.json;

import app.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonMapper {
	private static final String TAG = "JsonMapper";
	
	/**
	 * A JSON string is returned as it is. Numbers, booleans and JSON null are logged and end in
	 * NullPointerException, as does a null class; malformed text throws JSONException from the
	 * tokener.
	 */
	public static Object parse(final Class c, final String plainText) 
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, JSONException {
		
		if (c == null) {
			throw new NullPointerException();
		}
		
		final JSONTokener tokener = new JSONTokener(plainText);
		final Object parsedData = tokener.nextValue();
		
		if (parsedData instanceof JSONObject) {
			return parseObject(c, (JSONObject)parsedData);
		}else if (parsedData instanceof JSONArray) {
			return parseArray(c, (JSONArray)parsedData);
		}else if (parsedData instanceof String) {
			return parsedData;
		}else {
			Logger.error(TAG, "parse plainText" + plainText);
		}
		
		throw new NullPointerException();
	}
	
	/**
	 * Every element is mapped with the same class c. Nested arrays become nested ArrayLists, and
	 * scalars are added unchanged.
	 */
	public static Object parseArray(final Class c, final JSONArray array) 
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, JSONException {
		final ArrayList<Object> result = new ArrayList<Object>();
		final int arrayLength = array.length();
		
		for (int i = 0; i < arrayLength; i++) {
			Object obj = array.get(i);
			
			if (obj instanceof JSONObject) {
				obj = parseObject(c, (JSONObject)obj);
			}else if (obj instanceof JSONArray) {
				obj = parseArray(c, (JSONArray)obj);
			}
			
			result.add(obj);
		}
		
		return result;
	}
	
	public static Object parseObject(final Class c, final JSONObject object) 
			throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Needs an accessible no-arg constructor; getFields also returns inherited public fields.
		final Object result = Class.forName(c.getName()).newInstance(); 
		final Field[] classFields = c.getFields();
		
		for (final Field field : classFields) {
			final String name = field.getName();
			int modifier = field.getModifiers();
			
			// only fields that are plain public (not static, final, ...) are filled
			if (modifier == Modifier.PUBLIC) {
				try {
					// A key missing from the JSON makes get throw JSONException. The catch below
					// prints it and the field keeps its default, so an absent key never fails the
					// whole parse.
					Object objectValue = object.get(name);
					
					if (objectValue == null || object.isNull(name)) {
						continue;
					}
					
					if (objectValue instanceof JSONArray) {
						// For a field such as ArrayList<Item>, the first type argument Item maps
						// each element, and the field receives an ArrayList.
						objectValue = parseArray((Class)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0], (JSONArray)objectValue);
					}else if (objectValue instanceof JSONObject) {
						objectValue = parseObject((Class)field.getGenericType(), (JSONObject)objectValue);
					}else {
						// If the value's Java type doesn't fit the field, set throws; the catch
						// below prints the error and the field keeps its default.
						field.set(result, objectValue);
						continue;
					}
					
					field.set(result, objectValue);
				}catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
}
