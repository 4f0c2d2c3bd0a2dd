/*
 * Parses a JSON sprite atlas into named Sprite objects that share one texture, then returns them
 * by name. Each frame entry supplies the frame and the source size and may add a trimmed
 * rectangle. Each sprite built from a fully parsed entry is initialized before it is stored.
 */
package in.bravebex.common.components;

import in.bravebex.common.utils.HLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpriteBucket
{
	protected int atlasWidth = -1;
	protected int atlasHeight = -1;
	protected HashMap<String, Sprite> sprites = new HashMap<String, Sprite>();

	public Sprite getSprite(String name)
	{
		Sprite sprite = sprites.get(name);
		if (sprite == null) {
			// A missing name is logged and null is returned, so callers must handle null.
			HLog.warn("SpriteBucket", "can't find: " + name);
		}
		return sprite;
	}

	public void loadAtlas(SharedTexture texture, String json)
	{
		try {
			JSONObject bucketJson = new JSONObject(json);
			JSONObject metaJson = bucketJson.getJSONObject("size");
			JSONArray framesJson = bucketJson.getJSONArray("frames");

			int width = metaJson.getInt("w");
			int height = metaJson.getInt("h");

			// Sprites parsed before a malformed entry stay in the map, because the exception ends
			// the loop and is only printed.
			for (int i = 0, count = framesJson.length(); i < count; i++) {
				JSONObject spriteJson = framesJson.getJSONObject(i);
				String name = spriteJson.getString("filename");
				JSONObject frameJson = spriteJson.getJSONObject("frame");
				JSONObject sourceSizeJson = spriteJson.getJSONObject("sourceSize");
				JSONObject spriteSourceSizeJson = spriteJson.optJSONObject("spriteSourceSize");

				Sprite sprite = new Sprite(texture);

				sprite.setName(name);
				sprite.setTextureSize(width, height);
				sprite.setFrame(frameJson.getInt("x"), frameJson.getInt("y"), frameJson.getInt("w"), frameJson.getInt("h"));
				sprite.setSourceSize(sourceSizeJson.getInt("w"), sourceSizeJson.getInt("h"));

				if (spriteSourceSizeJson != null) {
					sprite.setTrimmedRect(spriteSourceSizeJson.getInt("x"), spriteSourceSizeJson.getInt("y"),
							spriteSourceSizeJson.getInt("w"), spriteSourceSizeJson.getInt("h"));
				}

				sprite.initialize();

				// A repeated filename replaces the earlier sprite.
				sprites.put(name, sprite);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
