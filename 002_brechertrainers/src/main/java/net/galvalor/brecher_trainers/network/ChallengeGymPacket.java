/*
 * Carries a single class_2338 block position under the brecher_trainers:challenge_gym packet type.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record ChallengeGymPacket(class_2338 blockPos) implements class_8710 {
  public static final class_8710.class_9154<ChallengeGymPacket> TYPE =
      new class_8710.class_9154<>(
          class_2960.method_60655("brecher_trainers", "challenge_gym"));

  /**
   * The codec is built from class_2338.field_48404 together with the record accessor and
   * constructor, so the position is the only encoded content.
   */
  public static final class_9139<ByteBuf, ChallengeGymPacket> STREAM_CODEC =
      class_9139.method_56434(class_2338.field_48404, ChallengeGymPacket::blockPos, ChallengeGymPacket::new);

  @Override
  public class_8710.class_9154<? extends class_8710> method_56479() {
    return TYPE;
  }
}
