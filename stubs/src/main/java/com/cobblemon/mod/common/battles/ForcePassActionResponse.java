// Stand-in for Cobblemon's ForcePassActionResponse: passes a slot whose action was already forced.
package com.cobblemon.mod.common.battles;

public final class ForcePassActionResponse extends ShowdownActionResponse {
}
