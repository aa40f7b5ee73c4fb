package com.altavio.usbor;

import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

/** Represents a digout port. */
class Digout extends UsborPart
{
	private int configFlags;
	private int value;

	/** Creates a new Digout object. */
	Digout(int partId, int port, int cfgFlags)
	{
		// Part type 1 is fixed for digouts, and buildIdentityXml writes it back as the type
		// element.
		super(DeviceDefs.PART_TYPE_DIGOUT, partId, port);

		setName("Digout"+partId);
		this.configFlags = cfgFlags;
        this.value = 0;
	}

	void buildIdentityXml(XmlMsgBuilder xmlMsg)
	{

		xmlMsg.beginOpenElem(XmlLits.TAG_digout)
				.attrInt(XmlLits.ATTR_id, id)
			  .endOpenElem()
				.elemInt(XmlLits.TAG_type, type)
				.elemInt(XmlLits.TAG_port, port)
				.elemInt(XmlLits.TAG_cfgFlags, configFlags)
			  .closeElem(XmlLits.TAG_digout);
	}

    /**
     * For example, 0x80 gives true and 0x7f gives false.
     */
    boolean getAbsiEnabled()
    {
        // any flag bit above the low 7 bits
        return (configFlags & ~0x7f) != 0;
    }

    /** Sets the value. */
    void setValue(int newValue) 
    {
    	value = newValue;
    }
}
