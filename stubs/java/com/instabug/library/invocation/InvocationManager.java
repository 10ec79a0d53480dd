// Stand-in for the Instabug SDK (not served here): the prompt options on offer; none unless added to promptOptions (no plugins are rebuilt).
package com.instabug.library.invocation;

import com.instabug.library.core.plugin.PluginPromptOption;

import java.util.ArrayList;

public class InvocationManager {
    private static final InvocationManager INSTANCE = new InvocationManager();

    public final ArrayList<PluginPromptOption> promptOptions = new ArrayList<>();

    public static InvocationManager getInstance() {
        return INSTANCE;
    }

    public ArrayList<PluginPromptOption> getAvailablePromptOptions() {
        return new ArrayList<>(promptOptions);
    }
}
