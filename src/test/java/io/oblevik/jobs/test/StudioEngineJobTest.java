/*
 * Calls functions, values and flows through ParamServiceImpl as the signed-in user, with a Context
 * for profile TCP5. Functions are saved through Functions in the caller's session, with no publish
 * step. Unknown codes and another user's unpublished function both raise OblevikRuntimeException.
 */
package io.oblevik.jobs.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.context.Context;
import io.oblevik.core.mp.context.ContextInspector;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.smartparam.proxy.ParamServiceImpl;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowResult;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** T5: values, calls and flows through the studio engine, as the signed-in user sees them. */
class StudioEngineJobTest extends JobTestSupport {

    @Autowired
    ParamServiceImpl paramService;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    ContextInspector contextInspector;

    @Test
    void callsAFunctionOfTheCallersSessionAlsoFromAnotherScript() {
        signIn("tc_t5a", "TCP5");
        Functions.rhino(functionManager, "fnT5Sum", "TCP5", "ctx, a, b", "return a + b;");
        // oblevik.call from a script resolves the name without a profile, so the nested pair is global
        Functions.rhino(functionManager, "fnT5GSum", null, "ctx, a, b", "return a + b;");
        Functions.rhino(functionManager, "fnT5GOuter", null, "ctx", "return oblevik.call('fnT5GSum', ctx, 1, 2) * 10;");
        Context ctx = new Context(contextInspector, "TCP5");

        // The profile and the two arguments are passed explicitly: 2 + 3 = 5.
        assertThat(((Number) paramService.call("fnT5Sum", ctx, "TCP5", 2, 3)).intValue()).isEqualTo(5);
        // Called without a profile: fnT5GOuter calls fnT5GSum(1, 2) = 3 and multiplies by 10,
        // giving 30.
        assertThat(((Number) paramService.call("fnT5GOuter", ctx)).intValue()).isEqualTo(30);
    }

    @Test
    void runsAFlowByItsBareName() {
        signIn("tc_t5b", "TCP5");
        Functions.flow(functionManager, "fnT5Flow", "TCP5", Functions.DOUBLE_FLOW);

        // The flow was saved as "flow:fnT5Flow" but is run by its bare name; x = 4 gives double =
        // 8.
        FlowResult result = paramService.flow("fnT5Flow", new Context(contextInspector, "TCP5"), "TCP5", 4);

        assertThat(((Number) result.get("double")).intValue()).isEqualTo(8);
    }

    @Test
    void elementsOutsideTheUsersViewAreNotFound() {
        signIn("tc_t5c", "TCP5");
        Functions.rhino(functionManager, "fnT5Private", "TCP5", "ctx", "return 1;");
        Context ctx = new Context(contextInspector, "TCP5");

        assertThatThrownBy(() -> paramService.call("fnT5Nowhere", ctx, "TCP5")).isInstanceOf(OblevikRuntimeException.class);
        assertThatThrownBy(() -> paramService.get("parT5Nowhere", ctx, "TCP5")).isInstanceOf(OblevikRuntimeException.class);
        assertThatThrownBy(() -> paramService.flow("fnT5Noflow", ctx, "TCP5")).isInstanceOf(OblevikRuntimeException.class);
        // A different user in the same profile cannot see fnT5Private, which was saved in tc_t5c's
        // session, so the call fails.
        signIn("tc_t5d", "TCP5");
        assertThatThrownBy(() -> paramService.call("fnT5Private", ctx, "TCP5")).isInstanceOf(OblevikRuntimeException.class);
    }
}
