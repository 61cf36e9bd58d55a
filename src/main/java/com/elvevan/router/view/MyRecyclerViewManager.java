/*
 * Exposes a native RecyclerView to React Native under the name MyRecyclerView. Each instance it
 * creates is laid out as a vertical list.
 */
package com.elvevan.router.view;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * 原生列表组件，JS端以 "MyRecyclerView" 引用
 */
public class MyRecyclerViewManager extends SimpleViewManager<RecyclerView> {

    @Override
    public String getName() {
        return "MyRecyclerView";
    }

    @Override
    protected RecyclerView createViewInstance(ThemedReactContext reactContext) {
        RecyclerView recyclerView = new RecyclerView(reactContext);
        // The false argument is reverseLayout, so items run from top to bottom.
        recyclerView.setLayoutManager(new LinearLayoutManager(reactContext, LinearLayoutManager.VERTICAL, false));
        return recyclerView;
    }
}
