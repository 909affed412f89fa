package com.garrafen.autoupdater;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads and writes the release service's dates, as "yyyy-MM-dd'T'HH:mm:ssXXX".
 */
public class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date>
{
	/**
	 * XXX takes an ISO offset such as "+01:00" or "Z".
	 */
	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	@Override
	public JsonElement serialize(final Date date, final Type type, final JsonSerializationContext context)
	{
		// A new formatter per call, because SimpleDateFormat is not thread-safe.
		return new JsonPrimitive(new SimpleDateFormat(FORMAT).format(date));
	}

	@Override
	public Date deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException
	{
		try
		{
			// Text that doesn't start with a date in this format becomes a JsonParseException.
			return new SimpleDateFormat(FORMAT).parse(json.getAsString());
		}
		catch (final ParseException ex)
		{
			throw new JsonParseException(ex);
		}
	}
}
