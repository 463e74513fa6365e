// Stand-in for the Facebook SDK's Graph response (not the real library): the answer is in the JSON object
// handed beside it.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
