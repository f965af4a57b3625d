// Stand-in for Cobblemon's ShowdownActionResponse: an action an actor answers a Showdown request with.
package com.cobblemon.mod.common.battles;

public abstract class ShowdownActionResponse {
}
