// A scripted character: it walks where its labels send it, turns to face its way and takes no damage.
public final class Npc extends Mover {
	public byte[] data;
	public int param;
	public int flag;

	public Npc(boolean isNew) {
		halfSize = 10;
	}

	public void adjustHealth(int amount) {
	}

	// param is the first frame of the four facings
	protected void setFacing(int direction) {
		setFrame(param + direction);
	}

	protected int computeStep(int distance, int direction) {
		return distance;
	}

	protected void onBlocked() {
	}

	protected void onTurn(int direction) {
		setFacing(direction);
	}

	public int writeState(byte[] buffer, int writePtr) {
		buffer[writePtr++] = 3;
		writePtr = super.writeState(buffer, writePtr);
		buffer[writePtr++] = (byte) (param >> 8);
		buffer[writePtr++] = (byte) param;
		buffer[writePtr++] = (byte) flag;
		int length = data == null ? 0 : data.length;
		buffer[writePtr++] = (byte) length;
		for (int i = 0; i < length; i++)
			buffer[writePtr++] = data[i];
		return writePtr;
	}

	public int readState(byte[] buffer, int readPtr) {
		readPtr = super.readState(buffer, readPtr);
		param = BinaryUtil.getShort(buffer, readPtr);
		readPtr += 2;
		flag = buffer[readPtr++];
		int length = buffer[readPtr++] & 0xFF;
		data = length == 0 ? null : new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = buffer[readPtr++];
		return readPtr;
	}

	public int getSize() {
		return 1 + super.getSize() + 4 + (data == null ? 0 : data.length);
	}
}
