// Stand-in for the cloud scan SDK's obfuscated scan result com.c.a.a.f (not available): whether the
// lookup worked and one com.c.a.b.b_2 per app asked about, in the order asked.
package com.c.a.a;

import com.c.a.b.b_2;

import java.util.List;

public class f {
    private final boolean success;
    private final List<b_2> list;

    public f(boolean success, List<b_2> list) {
        this.success = success;
        this.list = list;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<b_2> getList() {
        return list;
    }
}
