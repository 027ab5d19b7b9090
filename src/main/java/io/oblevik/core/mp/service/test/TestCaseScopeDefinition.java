/*
 * Lists the input and output names that limit a test case's scope; both lists start empty.
 */
package io.oblevik.core.mp.service.test;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class TestCaseScopeDefinition {
    private List<String> inputs = new ArrayList<>();
    private List<String> outputs = new ArrayList<>();

    @JsonIgnore
    public boolean isDefined() {
        // Only outputs count: a definition with inputs but no outputs is treated as undefined.
        return !outputs.isEmpty();
    }

}
