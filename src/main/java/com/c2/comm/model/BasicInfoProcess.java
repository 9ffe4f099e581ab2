/*
 * Builds one read request for a device's identity and status, then writes the parsed replies onto
 * the TDevice itself, not onto the returned object. setupRequest picks the firmware and hardware
 * entries differently for the Nero5 model. parseRequest sets the attribute-CRC flag and the group
 * mask whenever their replies are present, but sets the rest only when every required reply is
 * present and valid. The returned instance carries no data, its crc is zero and its save writes
 * nothing.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.M.FirmwareType;
import com.c2.comm.M.HardwareInfo;
import com.c2.comm.M.Model;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Hashtable;

import org.javatuples.Triplet;

import static com.c2.comm.M.C2Attribute.AttributeTableVersion;
import static com.c2.comm.M.C2Attribute.ErrorState;
import static com.c2.comm.M.C2Attribute.FirmwareVersion;
import static com.c2.comm.M.C2Attribute.GroupBitmap;
import static com.c2.comm.M.C2Attribute.HardwareRevision;
import static com.c2.comm.M.C2Attribute.Name;
import static com.c2.comm.M.C2Attribute.PrimitiveType;
import static com.c2.comm.M.C2Attribute.SupportedAttributesCRC;

//Requests a device's basic info and stores it on the device
public class BasicInfoProcess extends Feature
{
	/**
	 * force and additional are ignored, so every call asks for the same attributes. For Nero5,
	 * each firmware and hardware entry is asked for singly by its enum value with a count of 1;
	 * other models ask for each attribute once, with start 0 and count -1.
	 */
	public static void setupRequest(GetC2AttrFsciRequest request, boolean force, int additional)
	{
		request.addAttribute(AttributeTableVersion);
		if(request.getTarget().model == Model.Nero5)
		{
			request.addAttribute(FirmwareVersion, (short) FirmwareType.OS.getValue(), (short) 1);
			request.addAttribute(FirmwareVersion, (short) FirmwareType.Bootloader.getValue(), (short) 1);
			request.addAttribute(HardwareRevision, (short) HardwareInfo.Color.getValue(), (short) 1);
			request.addAttribute(HardwareRevision, (short) HardwareInfo.Revision.getValue(), (short) 1);
			request.addAttribute(HardwareRevision, (short) HardwareInfo.ProductType.getValue(), (short) 1);
			request.addAttribute(HardwareRevision, (short) HardwareInfo.RadioType.getValue(), (short) 1);
			request.addAttribute(HardwareRevision, (short) HardwareInfo.MotorType.getValue(), (short) 1);
		}
		else
		{
			request.addAttribute(FirmwareVersion, (short) 0, (short) -1);
			request.addAttribute(HardwareRevision, (short) 0, (short) -1);
		}
		request.addAttribute(Name);
		request.addAttribute(ErrorState);
		request.addAttribute(PrimitiveType);
		request.addAttribute(GroupBitmap);
		if(request.getTarget().isSupported(SupportedAttributesCRC))
			request.addAttribute(SupportedAttributesCRC);
	}

	@SuppressWarnings("ConstantConditions")
	public static Feature parseRequest(TDevice target, boolean clean, List<Triplet<C2Attribute, Integer, List<byte[]>>> triplets, Feature push)
	{
		Triplet<M.C2Attribute, Integer, List<byte[]>> crc = triplets.find(t -> t.getValue0() == SupportedAttributesCRC);
		// updateAttributes becomes true when the CRC the device reports differs from
		// target.attributesCrc(), and false when they match.
		if(crc != null)
			target.updateAttributes = (ByteUtilities.getShort(crc.getValue2().get(0)) != target.attributesCrc());

		List<Triplet<C2Attribute, Integer, List<byte[]>>> groupBitmap = triplets.filter(t -> t.getValue0() == GroupBitmap);
		// filter returns a list, so this test checks that it holds an entry before get(0) reads
		// one.
		if(groupBitmap.size() > 0)
			//noinspection ConstantConditions
			if(!M.MYAI) target.groupMask = ByteUtilities.getLong(groupBitmap.get(0).getValue2().get(0));

		List<Triplet<C2Attribute, Integer, List<byte[]>>> firmwares = triplets.filter(t -> t.getValue0() == FirmwareVersion);
		List<Triplet<C2Attribute, Integer, List<byte[]>>> hardwares = triplets.filter(t -> t.getValue0() == HardwareRevision);

		Triplet<M.C2Attribute, Integer, List<byte[]>> tableVersion = triplets.find(t -> t.getValue0() == AttributeTableVersion);
		Triplet<M.C2Attribute, Integer, List<byte[]>> name = triplets.find(t -> t.getValue0() == Name);
		Triplet<M.C2Attribute, Integer, List<byte[]>> errorState = triplets.find(t -> t.getValue0() == ErrorState);
		Triplet<M.C2Attribute, Integer, List<byte[]>> primitiveType = triplets.find(t -> t.getValue0() == PrimitiveType);

		// All of these must be present and the primitive type byte must map to a known type;
		// otherwise the device keeps its earlier firmware, hardware, name and state.
		if(hardwares.size() > 0 && firmwares.size() > 0 && primitiveType != null
				&& M.PrimitiveType.getPrimitiveType(primitiveType.getValue2().get(0)[0]) != null
				&& tableVersion != null && name != null && errorState != null)
		{
			// New tables replace the old ones, so entries from an earlier parse don't remain.
			target.firmwareVersion = new Hashtable<>();
			target.hardwareInfo = new Hashtable<>();

			target.attributeTableVersion = tableVersion.getValue2().get(0)[0];
			target.primitive = M.PrimitiveType.getPrimitiveType(primitiveType.getValue2().get(0)[0]);
			target.errorState = M.ErrorState.getErrorState(ByteUtilities.getShort(errorState.getValue2().get(0)));

			for(Triplet<M.C2Attribute, Integer, List<byte[]>> firmware : firmwares)
			{
				for(int i = 0; i < firmware.getValue2().size(); i++)
				{
					// The triplet's integer is the first index and value i maps to index + i, so
					// start 0 with three values covers 0, 1 and 2; an index with no FirmwareType
					// is skipped.
					M.FirmwareType fwt = M.FirmwareType.getFirmwareType((byte) (firmware.getValue1() + i));
					if(fwt != null) {
						target.firmwareVersion.put(fwt, firmware.getValue2().get(i));
						// When the first byte is 0xFF, which reads as -1, the entry is replaced by
						// three zero bytes.
						if (firmware.getValue2().get(i)[0] == -1)
							target.firmwareVersion.put(fwt, new byte[] {0, 0, 0});
					}
				}
			}

			for(Triplet<M.C2Attribute, Integer, List<byte[]>> hardware : hardwares)
			{
				for(int i = 0; i < hardware.getValue2().size(); i++)
				{
					// Hardware entries use the same start-plus-offset mapping, without the 0xFF
					// substitution.
					M.HardwareInfo hi = M.HardwareInfo.getHardwareInfo((byte) (hardware.getValue1() + i));
					if(hi != null)
						target.hardwareInfo.put(hi, hardware.getValue2().get(i));
				}
			}

			int nameLength = 0;
			for(; nameLength < name.getValue2().get(0).length; nameLength++)
			{
				//stop reading the name at the first NUL byte
				if(name.getValue2().get(0)[nameLength] == 0)
					break;
			}
			// decoded as a whole, as saveName encodes it, so a character of several bytes stays one
			target.name = new String(name.getValue2().get(0), 0, nameLength);
		}

		// A new empty instance is returned in every case, including when required replies were
		// missing and the device was left unchanged.
		return new BasicInfoProcess();
	}

	@Override
	public short crc(TDevice dev, short start)
    {
	    // Ignores dev and start and always returns 0.
	    return 0;
    }

	@Override
	public ResponseListener save(SetC2AttrFsciRequest request, int additional)
	{
		return response ->
				{

				};
	}

	public static boolean keepClean()
	{
		return true;
	}

	public static boolean checkSupport(TDevice dev)
	{
		// Every device is treated as supporting this feature.
		return true;
	}
}
