/*
 * Builds a list of two string maps, turns it into JSON with Gson, parses it back and prints each
 * map's name and url entries, showing that the data survives the round trip.
 */
package com.seldaren.imagebank;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class JsonTest {
	public static void main(String[] args) {
		Gson gson = new Gson();
		ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> map = new HashMap<String, String>();

		map.put("name", "yoshi");
		map.put("url", "mc");

		info.add(map);

		map = new HashMap<String, String>();

		map.put("name", "aaa");
		map.put("url", "dddd");

		info.add(map);

		String json = gson.toJson(info);
		// The anonymous TypeToken subclass keeps the full generic type, so Gson rebuilds string
		// maps.
		Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
		}.getType();

		ArrayList<HashMap<String, String>> fromJson = gson.fromJson(json, type);
		for(HashMap<String, String> i: fromJson) {
			System.out.println("name: " + i.get("name"));
			System.out.println("url: " + i.get("url"));
		}
	}
}
