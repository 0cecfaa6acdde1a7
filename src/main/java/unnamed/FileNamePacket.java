/*
 * Builds a device packet command that carries one file name of at most 12 characters. The name is
 * serialized as a fixed-size field of 13, then one zero filler byte, between createPacket and
 * finish.
 */
package unnamed;

public class FileNamePacket extends DevicePacketCommand {
  public String fileName;

  public FileNamePacket(String fileName) {
    super(5, 13);

    if (fileName.length() > 12)
      throw new RuntimeException(
          String.format(
              "File name length should never exceed %d chars", 12));

    this.fileName = fileName;
  }

  @Override
  public byte[] getSerializedData(int version) {
    PacketBuffer buf = super.createPacket(version);

    byte[] nameBuf = ByteUtils.toFixedBytes(fileName, Charsets.DEFAULT, 13);
    buf.writeBytes(nameBuf);

    byte filler = 0;
    buf.writeByte(filler);
    finish(buf);

    return buf.toByteArray();
  }
}
