/*
 * Picks message templates for a batch of changes from builders registered per entity class.
 * addBuilder and addRemovedBuilder fill two list maps. getTemplates reads the first change: for a
 * removal it makes one removal template per registered type, and otherwise one change template per
 * registered builder. A null registration stands for a deliberate no-op and yields a
 * NullMessageTemplate.
 */
package modules.web.api;

import common.HashListMap;
import common.Util;
import common.log.Logga;

import java.util.ArrayList;
import java.util.List;

import modules.common.impl.EntityImpl;

public class ApiMessageFactory {


    public HashListMap<Class<? extends EntityImpl>, ApiMessageBuilder<? extends EntityImpl, ? extends Object>> builders =
            new HashListMap<Class<? extends EntityImpl>, ApiMessageBuilder<? extends EntityImpl, ? extends Object>>();

    public HashListMap<Class<? extends EntityImpl>, ApiTypes> removed = new HashListMap<Class<? extends EntityImpl>, ApiTypes>();


    public List<ApiMessageTemplate> getTemplates(List<ApiChange> changes) {
        List<ApiMessageTemplate> templates = new ArrayList<ApiMessageTemplate>();

        ApiChange change = Util.first(changes);
        if (change.removed) {
            List<ApiTypes> types = removed.get(change.clazz);
            // A missing registration is reported through Logga.Crash; if that call returns, the
            // loop below finds nothing and the list stays empty.
            if (types.isEmpty()) {
                Logga.Crash(new RuntimeException("ApiMessageFactory: No removed-builders registered for class" + change.clazz));
            }
            // Each entry yields its own template, so registering the same type twice produces two
            // templates.
            for (ApiTypes type : types) {
                // null indicates that an explicit "don't do anything for this change" is registered
                if (type == null) {
                    templates.add(new NullMessageTemplate(changes));
                    continue;
                }
                templates.add(new ApiRemovedMessageTemplate(changes, type));
            }
        } else {
            List<ApiMessageBuilder<? extends EntityImpl, ? extends Object>> specificBuilders = builders.get(change.clazz);
            if (specificBuilders.isEmpty()) {
                Logga.Crash(new RuntimeException("ApiMessageFactory: No change-builders for class" + change.clazz));
            }
            for (ApiMessageBuilder<?, ?> b : specificBuilders) {
                // null indicates that an explicit "don't do anything for this change" is registered
                if (b == null) {
                    templates.add(new NullMessageTemplate(changes));
                    continue;
                }
                templates.add(new ApiChangedMessageTemplate(changes, b));
            }
        }

        return templates;
    }

    public void addRemovedBuilder(Class<? extends EntityImpl> entityClass, ApiTypes type) {
        removed.add(entityClass, type);
    }

    /**
     * Typing the builder as ApiMessageBuilder<T, ?> alongside Class<T> ties each builder to the
     * entity class it is stored under, which the cast in ApiChangedMessageTemplate relies on.
     */
    public <T extends EntityImpl> void addBuilder(Class<T> entityClass, ApiMessageBuilder<T, ?> builder) {
        builders.add(entityClass, builder);
    }
}
