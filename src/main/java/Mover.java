/*
 * Base class for map entities that walk in eight directions around walls, run a bytecode script
 * stored in GameScreen.scriptLabels, animate through TileLoader and save and restore themselves as
 * an 18-byte record. step() turns nextAction (0–7, or -1 for none) into a pixel move:
 * probeDistance measures free space, findFreeOffset finds a sidestep around corners, and the
 * subclass's computeStep trims the length, with turns and stops reported through onTurn and
 * onBlocked. runScript walks opcodes from scriptPos on each call, and a gating opcode returns so
 * the same checks run again next call. writeState, readState and getSize must stay in step.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Mover {

	protected int posX, posY;
	/**
	 * Half the side of the entity's square collision box centred on posX/posY; it is stored as one
	 * unsigned byte, so it stays within 0–255.
	 */
	protected int halfSize;
	/**
	 * Offset of this entity's next opcode in GameScreen.scriptLabels; any negative value makes
	 * runScript do nothing.
	 */
	protected int scriptPos = -1;
	protected int animId;
	protected int frame = -1;
	protected int frameTimer;

	/**
	 * Requested direction for the next step(): 0 is -x, 4 is +x, 2 is +y, 6 is -y, and 1, 3, 5, 7
	 * are the diagonals (-x+y, +x+y, +x-y, -x-y); -1 or any other value makes step() call
	 * onBlocked.
	 */
	protected int nextAction;
	public int action;
	protected int state;

	protected boolean visible;
	/**
	 * Largest probe range per step() in pixels; step() may change it for the current call but
	 * always puts it back before returning.
	 */
	protected int speed = 4;

	/**
	 * The script reads value 9 in opcode 1 and value 1 in opcode 15; with this default of -1,
	 * opcode 15 lets the script go on.
	 */
	public int queryValue(int query) {
		return -1;
	}

	public void setStat(int index, int value) {
	}

	public abstract void adjustHealth(int amount);

	/**
	 * Tests a square twice the size of the entity's box, in screen coordinates: with halfSize 8
	 * and posX 100 the box spans x 84 to 116 (width 32) before Camera.viewX is subtracted.
	 */
	public final boolean isNearView() {
		int left = posX - halfSize * 2;
		int top = posY - halfSize * 2;
		return TileLoader.isOnScreen(left - Camera.viewX, top - Camera.viewY, halfSize * 4, halfSize * 4);
	}

	/**
	 * Writes 18 bytes in a fixed order that readState reads back and getSize reports: first 5
	 * one-byte fields, then frameTimer high byte first, then halfSize, speed and state, then
	 * scriptPos, posX and posY as two bytes each. Returns the index just past the record.
	 */
	public int writeState(byte[] buffer, int writePtr) {
		buffer[writePtr++] = (byte) frame;
		buffer[writePtr++] = (byte) (visible ? 1 : 0);
		buffer[writePtr++] = (byte) animId;
		buffer[writePtr++] = (byte) nextAction;
		buffer[writePtr++] = (byte) action;
		buffer[writePtr++] = (byte) (frameTimer >> 24);
		buffer[writePtr++] = (byte) (frameTimer >> 16);
		buffer[writePtr++] = (byte) (frameTimer >> 8);
		// When the script is waiting on opcode 14 and its counter byte is not negative, the low
		// byte of frameTimer is saved as one less than its value.
		buffer[writePtr++] = (byte) (scriptPos >= 0 && GameScreen.scriptLabels[scriptPos] == 14
				&& GameScreen.scriptLabels[scriptPos + 1] >= 0 ? frameTimer - 1 : frameTimer);
		buffer[writePtr++] = (byte) halfSize;
		buffer[writePtr++] = (byte) speed;
		buffer[writePtr++] = (byte) state;
		buffer[writePtr++] = (byte) (scriptPos >> 8);
		buffer[writePtr++] = (byte) scriptPos;
		buffer[writePtr++] = (byte) (posX >> 8);
		buffer[writePtr++] = (byte) posX;
		buffer[writePtr++] = (byte) (posY >> 8);
		buffer[writePtr++] = (byte) posY;
		return writePtr;
	}

	/**
	 * Mirrors writeState field for field. frame, animId, nextAction, action, speed and state come
	 * back sign-extended, so values above 127 do not survive, while halfSize is masked back to
	 * 0–255.
	 */
	public int readState(byte[] buffer, int readPtr) {
		frame = buffer[readPtr++];
		visible = buffer[readPtr++] != 0;
		animId = buffer[readPtr++];
		nextAction = buffer[readPtr++];
		action = buffer[readPtr++];
		frameTimer = BinaryUtil.getInt(buffer, readPtr);
		readPtr += 4;
		halfSize = buffer[readPtr++] & 0xFF;
		speed = buffer[readPtr++];
		state = buffer[readPtr++];
		scriptPos = BinaryUtil.getShort(buffer, readPtr);
		readPtr += 2;
		posX = BinaryUtil.getShort(buffer, readPtr);
		readPtr += 2;
		posY = BinaryUtil.getShort(buffer, readPtr);
		readPtr += 2;
		return readPtr;
	}

	public int getSize() {
		return 18;
	}

	public int getLayer() {
		return 1;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void setX(int x) {
		posX = x;
	}

	/**
	 * Clears visible so that it reads false until the next paint reports whether the new animation
	 * was drawn.
	 */
	public void setAnimation(int animId, int frame) {
		this.animId = animId;
		this.frame = frame;
		visible = false;
		frameTimer = 0;
	}

	protected abstract void setFacing(int direction);

	/**
	 * Restarts frameTimer only when the frame really changes, so setting the current frame again
	 * keeps the animation running.
	 */
	protected void setFrame(int frame) {
		if (this.frame != frame) {
			this.frame = frame;
			frameTimer = 0;
		}
	}

	/**
	 * Moves at most once per call and returns true only if posX or posY changed. State 10 freezes
	 * the entity, states 21, 22 and 9 override speed for this call only, and state 9 steers toward
	 * a script target.
	 */
	public boolean step() {
		int origSpeed = speed;

		if (state == 10)
			return false;

		if (state == 21)
			speed = 2;
		else if (state == 22 || state == 9)
			speed = 6;

		if (state == 9) {
			// The target coordinates are two-byte script operands that follow the opcode at
			// scriptPos.
			int targetX = GameScreen.readLabel(scriptPos + 1);
			int targetY = GameScreen.readLabel(scriptPos + 3);
			int dirX = targetX - posX;
			int dirY = targetY - posY;
			int dir;
			// Only the signs of the offsets are used: a target up and to the right (dirX 10, dirY
			// -3) gives 5, and a target exactly on the entity gives -1, which leads to onBlocked.
			if (dirX > 0) {
				if (dirY == 0)
					dir = 4;
				else if (dirY > 0)
					dir = 3;
				else
					dir = 5;
			} else if (dirX == 0) {
				if (dirY == 0)
					dir = -1;
				else if (dirY > 0)
					dir = 2;
				else
					dir = 6;
			} else {
				if (dirY == 0)
					dir = 0;
				else if (dirY > 0)
					dir = 1;
				else
					dir = 7;
			}
			setNextAction(dir);
		}

		int deltaX = 0;
		int deltaY = 0;
		int stepLen;

		// action keeps the last real direction, so it is not overwritten while nextAction is -1.
		if (nextAction != -1)
			action = nextAction;

		switch (nextAction) {
		// The four axis directions try to get around a wall: when blocked they ask findFreeOffset
		// which side is open, try the diagonal on that side first, then a straight sidestep of at
		// most 4 pixels. The facing passed to setFacing stays that of the requested direction even
		// while sidestepping.
		case 0: {
			int dist = probeDistance(0);
			if (dist <= 0) {
				// A positive side means room toward +y and a negative side means room toward -y,
				// because horizontal travel searches along y.
				int side = findFreeOffset(0);
				if (side == 0) {
					onTurn(0);
					break;
				}
				if (side > 0) {
					dist = probeDistance(1);
					if (dist > 0) {
						stepLen = computeStep(dist, 1);
						if (stepLen / 2 <= 0) {
							onTurn(1);
							action = 1;
							break;
						}
						// Diagonal moves are capped at 4 pixels here and y moves half as far as x:
						// a stepLen of 7 gives deltaX -4 and deltaY 2.
						deltaX = -Math.min(stepLen, 4);
						deltaY = Math.min(stepLen, 4) / 2;
						setFacing(0);
						break;
					}
					// The sidestep is limited to the distance findFreeOffset found, so it stops
					// where the gap begins.
					stepLen = Math.min(4, side);
					stepLen = computeStep(stepLen, 2);
					// When a sidestep fails, action is set to the sidestep direction and onTurn
					// gets that direction's facing group (0 for 0; 1 for 1–3; 2 for 4; 3 for 5–7).
					if (stepLen <= 0) {
						onTurn(1);
						action = 2;
						break;
					}
					deltaY = stepLen;
					setFacing(0);
					break;
				}
				dist = probeDistance(7);
				if (dist > 0) {
					stepLen = computeStep(dist, 7);
					if (stepLen / 2 <= 0) {
						onTurn(3);
						action = 7;
						break;
					}
					deltaX = -Math.min(4, stepLen);
					deltaY = -Math.min(stepLen, 4) / 2;
					setFacing(0);
					break;
				}
				stepLen = Math.min(4, -side);
				stepLen = computeStep(stepLen, 6);
				if (stepLen <= 0) {
					onTurn(3);
					action = 6;
					break;
				}
				deltaY = -stepLen;
				setFacing(0);
				break;
			}
			stepLen = computeStep(dist, 0);
			if (stepLen <= 0) {
				onTurn(0);
				break;
			}
			deltaX = -stepLen;
			setFacing(0);
			break;
		}
		case 1: {
			int dist = probeDistance(nextAction);
			stepLen = computeStep(dist, 1);
			if (stepLen <= 0) {
				onTurn(1);
				break;
			}
			deltaY = stepLen / 2;
			deltaX = -stepLen;
			setFacing(1);
			break;
		}
		case 2: {
			// Vertical probes advance in steps of 2 and move y by half the distance, so speed is
			// raised by a third for this call: speed 4 becomes 5, and 6 becomes 8.
			this.speed += this.speed / 3;
			int dist = probeDistance(2);
			// Tested as dist/2 because a probe of 1 pixel would move y by 0.
			if (dist / 2 <= 0) {
				int side = findFreeOffset(2);
				if (side == 0) {
					onTurn(1);
					break;
				}
				// For vertical travel a positive side means +x, so the +x+y diagonal 3 is tried
				// before a straight move in direction 4.
				if (side > 0) {
					dist = probeDistance(3);
					if (dist > 0) {
						stepLen = computeStep(dist, 3);
						if (stepLen / 2 <= 0) {
							onTurn(1);
							action = 3;
							break;
						}
						deltaX = Math.min(stepLen, 4);
						deltaY = Math.min(stepLen, 4) / 2;
						setFacing(1);
						break;
					}
					stepLen = Math.min(4, side);
					stepLen = computeStep(stepLen, 4);
					if (stepLen <= 0) {
						onTurn(2);
						action = 4;
						break;
					}
					deltaX = stepLen;
					setFacing(1);
					break;
				}
				dist = probeDistance(1);
				if (dist > 0) {
					stepLen = computeStep(dist, 1);
					if (stepLen / 2 <= 0) {
						onTurn(1);
						action = 1;
						break;
					}
					deltaX = -Math.min(4, stepLen);
					deltaY = Math.min(stepLen, 4) / 2;
					setFacing(1);
					break;
				}
				stepLen = Math.min(4, -side);
				stepLen = computeStep(stepLen, 0);
				if (stepLen <= 0) {
					onTurn(0);
					action = 0;
					break;
				}
				deltaX = -stepLen;
				setFacing(1);
				break;
			}
			stepLen = computeStep(dist, 2);
			// A stepLen of 1 would move y by 0, so anything under 2 counts as blocked.
			if (stepLen / 2 <= 0) {
				onTurn(1);
				break;
			}
			deltaY = stepLen / 2;
			setFacing(1);
			break;
		}
		case 3: {
			int dist = probeDistance(nextAction);
			stepLen = computeStep(dist, 3);
			if (stepLen <= 0) {
				onTurn(1);
				break;
			}
			deltaY = stepLen / 2;
			deltaX = stepLen;
			setFacing(1);
			break;
		}
		case 4: {
			int dist = probeDistance(4);
			if (dist <= 0) {
				int side = findFreeOffset(4);
				if (side == 0) {
					onTurn(2);
					break;
				}
				if (side > 0) {
					dist = probeDistance(3);
					if (dist > 0) {
						stepLen = computeStep(dist, 3);
						if (stepLen / 2 <= 0) {
							onTurn(1);
							action = 3;
							break;
						}
						deltaX = Math.min(stepLen, 4);
						deltaY = Math.min(stepLen, 4) / 2;
						setFacing(2);
						break;
					}
					stepLen = Math.min(4, side);
					stepLen = computeStep(stepLen, 2);
					if (stepLen <= 0) {
						onTurn(1);
						action = 2;
						break;
					}
					deltaY = stepLen;
					setFacing(2);
					break;
				}
				dist = probeDistance(5);
				if (dist > 0) {
					stepLen = computeStep(dist, 5);
					if (stepLen / 2 <= 0) {
						onTurn(3);
						action = 5;
						break;
					}
					deltaX = Math.min(4, stepLen);
					deltaY = -Math.min(stepLen, 4) / 2;
					setFacing(2);
					break;
				}
				stepLen = Math.min(4, -side);
				stepLen = computeStep(stepLen, 6);
				if (stepLen <= 0) {
					onTurn(3);
					action = 6;
					break;
				}
				deltaY = -stepLen;
				setFacing(2);
				break;
			}
			stepLen = computeStep(dist, 4);
			if (stepLen <= 0) {
				onTurn(2);
				break;
			}
			deltaX = stepLen;
			setFacing(2);
			break;
		}
		case 5: {
			int dist = probeDistance(nextAction);
			stepLen = computeStep(dist, 5);
			if (stepLen <= 0) {
				onTurn(3);
				break;
			}
			deltaY = -stepLen / 2;
			deltaX = stepLen;
			setFacing(3);
			break;
		}
		case 6: {
			this.speed += this.speed / 3;
			int dist = probeDistance(6);
			if (dist / 2 <= 0) {
				int side = findFreeOffset(6);
				if (side == 0) {
					onTurn(3);
					break;
				}
				if (side > 0) {
					dist = probeDistance(5);
					if (dist > 0) {
						stepLen = computeStep(dist, 5);
						if (stepLen / 2 <= 0) {
							onTurn(3);
							action = 5;
							break;
						}
						deltaX = Math.min(stepLen, 4);
						deltaY = -Math.min(stepLen, 4) / 2;
						setFacing(3);
						break;
					}
					stepLen = Math.min(4, side);
					stepLen = computeStep(stepLen, 4);
					if (stepLen <= 0) {
						onTurn(2);
						action = 4;
						break;
					}
					deltaX = stepLen;
					setFacing(3);
					break;
				}
				dist = probeDistance(7);
				if (dist > 0) {
					stepLen = computeStep(dist, 7);
					if (stepLen / 2 <= 0) {
						onTurn(3);
						action = 7;
						break;
					}
					deltaX = -Math.min(4, stepLen);
					deltaY = -Math.min(stepLen, 4) / 2;
					setFacing(3);
					break;
				}
				stepLen = Math.min(4, -side);
				stepLen = computeStep(stepLen, 0);
				if (stepLen <= 0) {
					onTurn(0);
					action = 0;
					break;
				}
				deltaX = -stepLen;
				setFacing(3);
				break;
			}
			stepLen = computeStep(dist, 6);
			if (stepLen / 2 <= 0) {
				onTurn(3);
				break;
			}
			deltaY = -stepLen / 2;
			setFacing(3);
			break;
		}
		case 7: {
			int dist = probeDistance(nextAction);
			stepLen = computeStep(dist, 7);
			if (stepLen <= 0) {
				onTurn(3);
				break;
			}
			deltaY = -stepLen / 2;
			deltaX = -stepLen;
			setFacing(3);
			break;
		}
		default:
			onBlocked();
			break;
		}

		// Restoring speed here undoes both the state override and the vertical boost, so neither
		// carries into the next call.
		posX += deltaX;
		posY += deltaY;
		this.speed = origSpeed;

		if (deltaX == 0 && deltaY == 0)
			return false;
		return true;
	}

	// Searches sideways for an offset at which the blocked entity can slip past; 0 if none
	private int findFreeOffset(int direction) {
		// Starts from the entity's box and stretches it 1 pixel in the direction of travel, so
		// each candidate is checked against the wall that is doing the blocking.
		int boundLeft = posX - halfSize;
		int boundTop = posY - halfSize;
		int boundRight = posX + halfSize;
		int boundBottom = posY + halfSize;

		switch (direction) {
		case 0:
			boundLeft--;
			break;
		case 2:
			boundBottom++;
			break;
		case 6:
			boundTop--;
			break;
		default:
			boundRight++;
			break;
		}

		// Tries offsets 1 to 2*halfSize in turn and returns the first that works. At each distance
		// -x is tried before +x for vertical travel, and +y before -y for horizontal travel. A
		// candidate needs the shifted box to be free and also the corridor from the current box to
		// the shifted one.
		for (int dist = 1; dist <= halfSize * 2; dist++)
			if (direction == 2 || direction == 6) {
				if (!Camera.isBlocked(boundLeft - dist, boundTop, boundRight - dist, boundBottom)
						&& !Camera.isBlocked(boundLeft - dist, posY - halfSize, posX + halfSize, posY + halfSize))
					return -dist;
				if (!Camera.isBlocked(boundLeft + dist, boundTop, boundRight + dist, boundBottom)
						&& !Camera.isBlocked(posX - halfSize, posY - halfSize, boundRight + dist, posY + halfSize))
					return dist;
			} else {
				if (!Camera.isBlocked(boundLeft, boundTop + dist, boundRight, boundBottom + dist)
						&& !Camera.isBlocked(posX - halfSize, posY - halfSize, posX + halfSize, boundBottom + dist))
					return dist;
				if (!Camera.isBlocked(boundLeft, boundTop - dist, boundRight, boundBottom - dist)
						&& !Camera.isBlocked(posX - halfSize, boundTop - dist, posX + halfSize, posY + halfSize))
					return -dist;
			}
		return 0;
	}

	// Runs script opcodes from scriptPos until one stops execution
	protected final void runScript(boolean nearPlayer) {
		if (scriptPos < 0)
			return;

		// The local pc moves forward but scriptPos only changes through opcodes 5 and 12, so a
		// gating opcode that returns makes the next call start again from the same scriptPos.
		int pc = scriptPos;
		while (true) {
			switch (GameScreen.scriptLabels[pc++]) {
			case 0:
				// Two-byte X and Y operands follow; the check applies only when nearPlayer is set
				// and needs the entity within 5 pixels in x and 2 in y of that point.
				if (!nearPlayer
						|| Math.abs(posX - GameScreen.readLabel(pc)) < 6
								&& Math.abs(posY - GameScreen.readLabel(pc + 2)) < 3) {
					pc += 4;
					break;
				}
				return;
			case 1:
				state = GameScreen.scriptLabels[pc++];
				if (state == 15) {
					((Monster) this).timer = 36000;
					break;
				}
				if (state == 20) {
					state = 0;
					// State 20 is never kept: it becomes state 0 and copies queryValue(9) into
					// stat 1.
					setStat(1, queryValue(9));
				}
				break;
			case 2:
				// Java evaluates arguments from left to right, so the first operand byte is the
				// animation and the second is the frame.
				setAnimation(GameScreen.scriptLabels[pc++], GameScreen.scriptLabels[pc++]);
				break;
			case 10:
				GameScreen.scriptPos = GameScreen.readLabel(pc);
				pc += 2;
				break;
			case 5:
				// Sets where the next call starts; this call goes on with the bytes after the
				// operand.
				scriptPos = GameScreen.readLabel(pc);
				pc += 2;
				break;
			case 7:
				GameScreen.focusEntity = this;
				break;
			case 11: {
				int slot = GameScreen.readLabel(pc);
				pc += 2;
				int value = GameScreen.scriptLabels[pc++];
				// Writes into the script data itself, one byte past the two-byte slot offset,
				// which lets one script change another's counters or operands.
				GameScreen.scriptLabels[slot + 1] = (byte) value;
				break;
			}
			case 12:
				scriptPos = -1;
				break;
			case 13:
				if (!Camera.isVisible(posX, posY))
					return;
				break;
			case 23: {
				int slot = GameScreen.scriptLabels[pc++];
				int expected = GameScreen.scriptLabels[pc++];
				// Operands are slot, expected value and a skip length. On a mismatch pc jumps past
				// the length byte plus that many bytes: for the bytes 23, s, e, 3, a, b, c, the
				// next opcode run is the one after c.
				if (GameScreen.getQuestState(slot) != expected)
					pc += GameScreen.scriptLabels[pc] + 1;
				else
					pc++;
				break;
			}
			case 9:
				GameScreen.uiState = GameScreen.scriptLabels[pc++];
				break;
			case 18:
				if (Clock.pendingAction == 4 && GameScreen.uiState == 1) {
					int direction = GameScreen.player.getFacing();
					int px = GameScreen.player.posX;
					int py = GameScreen.player.posY;
					int ph = GameScreen.player.halfSize;
					int px2, py2, w, h;
					// Builds a 14-pixel strip just beyond the player's box on the side it faces (0
					// left, 2 right, 1 below, otherwise above), widened by 14 on each end: with ph
					// 8 and facing 0 it spans x px-22 to px-8 and y py-22 to py+22.
					if (direction == 0) {
						px2 = px - ph - 14;
						py2 = py - ph - 14;
						w = 14;
						h = ph * 2 + 28;
					} else if (direction == 2) {
						px2 = px + ph;
						py2 = py - ph - 14;
						w = 14;
						h = ph * 2 + 28;
					} else if (direction == 1) {
						px2 = px - ph - 14;
						py2 = py + ph;
						w = ph * 2 + 28;
						h = 14;
					} else {
						px2 = px - ph - 14;
						py2 = py - ph - 14;
						w = ph * 2 + 28;
						h = 14;
					}
					if (BinaryUtil.pointInRect(posX, posY, px2, py2, w, h)) {
						// Consumes the pending action so no other entity answers the same press.
						Clock.pendingAction = -1;
						GameScreen.player.startListen();
					} else
						return;
				} else
					return;
				break;
			case 14:
				// Counts down the byte after the opcode once per call and stops until it reaches
				// 0, then steps over it; a counter written as a negative value never counts down
				// and stops the script every time.
				if (GameScreen.scriptLabels[pc] > 0)
					GameScreen.scriptLabels[pc]--;
				if (GameScreen.scriptLabels[pc] == 0)
					pc++;
				else
					return;
				break;
			case 15:
				if (queryValue(1) <= 0)
					break;
				return;
			case 33:
				if (GameScreen.resultFlag == 0)
					break;
				return;
			case 20: {
				int newState = GameScreen.scriptLabels[pc++];
				// Value 4 sets the player's frame instead of its state.
				if (newState == 4)
					GameScreen.player.setFrame(35);
				else
					GameScreen.player.state = GameScreen.scriptLabels[pc - 1];
				break;
			}
			case 19:
				setFrame(GameScreen.scriptLabels[pc++]);
				break;
			case 16:
				setX(GameScreen.readLabel(pc));
				pc += 2;
				break;
			case 17:
				posY = GameScreen.readLabel(pc);
				pc += 2;
				break;
			case 31: {
				int type = GameScreen.scriptLabels[pc++];
				// Masked to 0–255, so a gold cost can reach at most 255000.
				int amount = GameScreen.scriptLabels[pc++] & 0xFF;
				boolean canSpend;
				if (type == -1)
					canSpend = GameScreen.player.gold >= amount * 1000;
				else
					canSpend = GameScreen.player.hasItem(amount, type);
				if (canSpend)
					break;
				return;
			}
			case 32: {
				int bit = GameScreen.scriptLabels[pc++];
				if ((XConnection.canvas.flags[13] & bit) != 0)
					break;
				return;
			}
			case 24:
				if (GameScreen.getFlag(GameScreen.scriptLabels[pc++] & 0xFF) != 1)
					return;
				break;
			case 21:
				if (GameScreen.uiState == 1 && BinaryUtil.pointInRect(GameScreen.player.posX, GameScreen.player.posY,
						posX - halfSize, posY - halfSize, halfSize * 2, halfSize * 2))
					break;
				return;
			// Any opcode not listed here, including the script's end marker, stops the script for
			// this call.
			default:
				return;
			}
		}
	}

	/**
	 * Samples the entity's box at growing distances along the direction (steps of 1 on the x axis,
	 * steps of 2 otherwise) and returns the last free distance, or 0 if the first sample is
	 * blocked. The sample at step+speed is never tested, so with speed 4 and step 1 the most it
	 * returns is 4, and with speed 5 and step 2 it can return 6.
	 */
	protected final int probeDistance(int direction) {
		int dist = 0;
		int step = direction == 0 || direction == 4 ? 1 : 2;
		while (true) {
			dist += step;
			int tx;
			int ty = this.posY;
			int th = halfSize;
			switch (direction) {
			case 0:
				tx = this.posX - dist;
				break;
			case 4:
				tx = this.posX + dist;
				break;
			case 1:
				tx = this.posX - dist;
				// Diagonal and vertical samples move y by half the distance, matching how step()
				// applies the result.
				ty += dist / 2;
				break;
			case 7:
				tx = this.posX - dist;
				ty -= dist / 2;
				break;
			case 3:
				tx = this.posX + dist;
				ty += dist / 2;
				break;
			case 5:
				tx = this.posX + dist;
				ty -= dist / 2;
				break;
			case 2:
				tx = this.posX;
				ty += dist / 2;
				break;
			case 6:
				tx = this.posX;
				ty -= dist / 2;
				break;
			default:
				tx = this.posX;
				break;
			}
			if (dist >= step + speed || Camera.isBlocked(tx - th, ty - th, tx + th, ty + th))
				break;
		}
		return dist - step;
	}

	protected abstract int computeStep(int distance, int direction);

	// Shortens the move in steps of 2 until it no longer overlaps the given square
	protected final int probeSlide(int dist, int direction, int targetX, int targetY, int halfSize) {
		dist += 2;
		while (true) {
			dist -= 2;
			int tx;
			int ty = this.posY;
			int th = this.halfSize;
			switch (direction) {
			case 0:
				tx = this.posX - dist;
				break;
			case 1:
				tx = this.posX - dist;
				ty += dist / 2;
				break;
			case 3:
				tx = this.posX + dist;
				ty += dist / 2;
				break;
			case 4:
				tx = this.posX + dist;
				break;
			case 7:
				tx = this.posX - dist;
				ty -= dist / 2;
				break;
			case 5:
				tx = this.posX + dist;
				ty -= dist / 2;
				break;
			case 2:
				tx = this.posX;
				ty += dist / 2;
				break;
			case 6:
				tx = this.posX;
				ty -= dist / 2;
				break;
			default:
				tx = this.posX;
				break;
			}
			if (!BinaryUtil.rectsIntersect(tx - th, ty - th, tx + th, ty + th, targetX - halfSize, targetY - halfSize,
					targetX + halfSize, targetY + halfSize))
				break;
		}
		return dist;
	}

	protected abstract void onBlocked();

	protected abstract void onTurn(int direction);

	public void paint(Graphics g, int cameraX, int cameraY) {
		// Animation 87 has frame 0 of animation 63 drawn underneath it first, using the same timer
		// and position.
		if (animId == 87)
			TileLoader.drawFrame(g, 63, 0, frameTimer, posX - cameraX, posY - cameraY, 0);
		visible = TileLoader.drawFrame(g, animId, frame, frameTimer, posX - cameraX, posY - cameraY, 0);
		// frameTimer only moves forward while uiState is 3 or less, so higher UI states freeze
		// every animation in place.
		if (GameScreen.uiState <= 3)
			frameTimer++;
	}

	/**
	 * Draws a plus sign with arms of size pixels; a negative size draws nothing.
	 */
	public static void drawCross(Graphics g, int x, int y, int size) {
		if (size < 0)
			return;
		g.drawLine(x - size, y, x + size, y);
		g.drawLine(x, y - size, x, y + size);
	}

	public final void setNextAction(int nextAction) {
		this.nextAction = nextAction;
	}

}
