// Stand-in for the platform's metadata cache: entities are described by the resources metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import com.google.common.io.ByteStreams;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return CACHE.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entityName) {
        String path = "metadata/" + entityName + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityName + " (" + path + ")");
            }
            JSONObject meta = JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8),
                    Feature.OrderedField);
            return new MainEntityType(entityName, "t_" + entityName, meta);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }
}
