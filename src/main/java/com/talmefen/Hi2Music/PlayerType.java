/*
 * Names the two ways a track can reach the player; it carries no behaviour of its own.
 */
package com.talmefen.Hi2Music;

/**
 * How tracks are played: streamed from their source, or from a downloaded copy.
 */
public enum PlayerType
{
  STREAM,
  DOWNLOAD
}
