/*
 * Checks BasicConfigurationContainer, which the tests expect to keep one configuration item per
 * item class, and its lookup of items by class.
 */
package io.oblevik.common.utils.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class BasicConfigurationContainerTest {

    /**
     * Applies only to elements starting with F; the second test shows that lookup by class ignores
     * this.
     */
    record TypeFilter(String type) implements SingleConfigurationItem<String> {
        @Override
        public boolean applicableTo(String element) {
            return element.startsWith("F");
        }
    }

    /**
     * Applies to every element; a second item class shows that items of different classes are kept
     * side by side.
     */
    record CodeFilter(String prefix) implements SingleConfigurationItem<String> {
        @Override
        public boolean applicableTo(String element) {
            return true;
        }
    }

    @Test
    void keepsOneItemPerClassAndALaterItemReplacesTheEarlierOne() {
        BasicConfigurationContainer<String> container = new BasicConfigurationContainer<>();
        container.addSingleConfigurationItem(new TypeFilter("std"));
        container.addSingleConfigurationItem(new CodeFilter("A"));
        // Added through the general method, yet it still replaces the earlier TypeFilter.
        container.addConfigurationItem(new TypeFilter("flow"));

        assertThat(container.getConfigurationItem(TypeFilter.class)).contains(new TypeFilter("flow"));
        assertThat(container.getConfigurationItem(CodeFilter.class)).contains(new CodeFilter("A"));
        // The replacement keeps the position of the item it replaced: flow stays ahead of the
        // CodeFilter that was added after std.
        assertThat(container.items).containsExactly(new TypeFilter("flow"), new CodeFilter("A"));
    }

    @Test
    void returnsItemsRegardlessOfApplicabilityAndEmptyWhenMissing() {
        BasicConfigurationContainer<String> container = new BasicConfigurationContainer<>();
        container.addSingleConfigurationItem(new TypeFilter("std"));

        assertThat(container.getConfigurationItem(TypeFilter.class)).isPresent();
        assertThat(container.getConfigurationItem(CodeFilter.class)).isEmpty();
        // toString is expected to list the items through their record toString.
        assertThat(container.toString()).contains("TypeFilter[type=std]");
    }
}
