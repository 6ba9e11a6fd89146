// Stand-in for the obfuscated outside type com.b.a.a.c_2 (not available); only held by the unused
// ManagerHolder event, so it has no members.
package com.b.a.a;

public class c_2 {
}
