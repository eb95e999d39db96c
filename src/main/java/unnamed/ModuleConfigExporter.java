/*
 * Writes the PLC's module configuration as a stream of byte-tagged records in one file. generate
 * writes the local base group, then the remote groups, then optionally the native drives. Each
 * writer returns how many records it emitted, and a single 0 end byte is appended only if at least
 * one record was written. writeGroup visits chassis, and writeChassis visits slots, emitting
 * config and local-config records per module function plus high-speed records for
 * AdcHsConfigInterfaceModule modules. The fields group, chassis and slot track the position being
 * written so a failure can be reported by location.
 */
package unnamed;

import com.renlalio.apps.util.AppDefaults;
import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.CommData;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcGsDriveModule;
import com.renlalio.common.model.plc.AdcHsConfigInterfaceModule;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.AdcSlot;
import com.renlalio.common.model.plc.FunctionalModule;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class ModuleConfigExporter extends ExportTask
{
    private AdcPlc          plc      = null;
    private CompileResult context  = null;

    /**
     * Last group, chassis and slot set by writeChassis. Only generate's error message reads them,
     * to name the module being processed when an exception escapes.
     */
    private int             group, chassis, slot;

    /**
     * context must be non-null and hold a project, because the PLC config is read from it
     * immediately. A null PLC is only caught later, in generate.
     */
    public ModuleConfigExporter(String task_id, File save_path, CompileResult context)
    {
        super(task_id, save_path);

        this.plc     = context.getProject().getPlcConfig();
        this.context = context;
    }


    @Override
    public Vector<File> generate()
    {
        if ( plc == null )
        {
            setMessage("Cannot generate module configuration because CPU is missing");

            return null;
        }

        File path = getSaveDirectory();
        File save_name;

        if (path == null)
        {
            save_name = new File(getDefaultDirectory(), getFileName());
        }
        else
        {
            save_name = new File(path, getFileName());
        }

        //
        // write file
        //
        int num_written = 0;

        // IOExceptions from every writer propagate to this try, and try-with-resources closes the
        // stream.
        try (DataOutputStream out = openStream(save_name))
        {
            //
            // local group
            //
            num_written += writeLocalGroup(out);

            //
            // remote groups
            //
            num_written += writeRemoteGroups(out);

            //
            // edrives
            //
            if (AppDefaults.isEdriveEnabled())
                num_written += writeEdrives(out);
            
            // With no records the file stays empty, without even the end marker.
            if (num_written > 0)
            {
                writeEnd(out);
            }

            addOutputFile(save_name);

            return getOutputFiles();
        }
        catch (Exception e)
        {
            // The location comes from the fields last set in writeChassis. A failure in
            // writeEdrives therefore still reports the last chassis that was written.
            setMessage("Cannot generate module configuration due to corrupt data in module at " + 
            		new ModuleLocation(group, chassis, slot)
            		);
            
            ErrorLogger.log(e);

            return null;
        }
    }


    private int writeLocalGroup(DataOutputStream out) throws IOException
    {
        AdcBaseGroup group = plc.getLocalBaseGroup();

        if (group == null)
        {
            return 0;
        }

        // The local group is always written as group number 0.
        return writeGroup(out, 0, group);
    }

    /**
     * Remote groups are looked up by number from 1 to 99. The loop stops once it has found as many
     * groups as getRemoteBaseGroups holds, so numbers 100 and above are never reached.
     */
    private int writeRemoteGroups(DataOutputStream out) throws IOException
    {
        Vector<AdcBaseGroup> groups = plc.getRemoteBaseGroups();

        if (groups == null || groups.isEmpty() == true)
        {
            return 0;
        }

        int i;
        int total = 0;
        int max_remote_bases = 100;

        int num_ranges = groups.size();
        int num_written = 0;

        for (i = 1; i < max_remote_bases; i++)
        {
            AdcBaseGroup group = plc.getRemoteBaseGroup(i);

            if (group != null)
            {
                num_written = writeGroup(out, i, group);

                total += num_written;

                if (--num_ranges <= 0)
                {
                    break;
                }
            }
        }

        return total;
    }


    /**
     * Chassis numbers 1 to 5 are probed with getBaseChassis, stopping once the count from
     * getChassis is used up. Example: with chassis at 1 and 3, both are written and the loop ends
     * after 3 without probing 4 or 5.
     */
    private int writeGroup(DataOutputStream out, int group, AdcBaseGroup ext_base) throws IOException
    {
        int i;
        int total = 0;

        Vector<AdcBaseChassis> chassis = ext_base.getChassis();

        if (chassis == null)
        {
            return total;
        }

        int max_bases = 6;
        int num_ranges = chassis.size();

        for (i = 1; i < max_bases; i++)
        {
            AdcBaseChassis chassis_def;

            if ((chassis_def = ext_base.getBaseChassis(i)) != null)
            {
                total += writeChassis(out, group, i, chassis_def);

                if (--num_ranges <= 0)
                    break;
            }
        }

        return total;
    }


    private int writeChassis(DataOutputStream out, int group, int chassis, AdcBaseChassis base) throws IOException
    {
    	this.group   = group;
    	this.chassis = chassis;
    	

        int total_modules = 0;
        int cpu_chassis;

        Vector<AdcSlot> slots = base.getSlots();

        if (slots == null)
        {
            return total_modules;
        }

        byte[] buffer;

        for (AdcSlot slot : slots)
        {
            AdcModule module = slot.getAdminModule();

            if (module != null)
            {
            	this.slot = slot.getPosition();
            	
            	// From CPU_LOCATION_VERSION on, the module at slot position 0 is addressed with
            	// chassis 0 instead of its real chassis. Example: chassis 2, slot 0 gives location
            	// (group, 0, 0). The result is named slot_number but fills the middle location
            	// field.
            	cpu_chassis = 
            		(
            			VersionInfo.getVersion().compareTo(VersionInfo.CPU_LOCATION_VERSION) >= 0 &&
            			slot.getPosition() == 0 )
            				? 0 
            				: 
            				chassis;
            	
                int slot_number = cpu_chassis;
                
                Map<FunctionalModule.ModuleFunction, ModuleLocation> locations = module.getFunctionLocations(new ModuleLocation(group, slot_number, slot.getPosition()));
            	
                // Functions run in this fixed order, so a module's records appear as general,
                // comm, dio, aio. Functions without a physical location are skipped.
                for (FunctionalModule.ModuleFunction function : List.of(FunctionalModule.ModuleFunction.general,
                        FunctionalModule.ModuleFunction.comm, FunctionalModule.ModuleFunction.dio,
                        FunctionalModule.ModuleFunction.aio))
                {
                	ModuleLocation physical_loc = locations.get(function);
                	
                	if ( physical_loc == null )
                		continue;
                	
                	
                	int g = physical_loc.getBase();
                	int b = physical_loc.getSlot();
                	
                	CommData data  
                		= module.getConfigData(function);
                	
                	// Record layout: a marker byte, then group, base and slot of the physical
                	// location, a zero byte, a 2-byte length, and the data. Records with no data
                	// or empty data are omitted. write(int) keeps only the low 8 bits of each
                	// location number.
                	if ( data != null &&
                		 (buffer = data.getBytes()).length > 0
                   		)
                	{
                	    //
                	    // write module cfg
                	    //
                	    out.write(77);
                	    out.write(group);
                	    out.write(g);
                	    out.write(b);
                	    out.write(0);
                	    out.writeShort(buffer.length);
                	    out.write(buffer, 0, buffer.length);

                	    total_modules++;
                	}
                	
                	// Local config is derived from the compile result and the physical location,
                	// and written with the same layout but a different marker.
                	data  = module.getLocalConfigData(
                			function, context, new ModuleLocation(
                					group, g, b)
                						);
                	
                	if ( data != null &&
                		 (buffer = data.getBytes()).length > 0
                   		)
                	{
                	    //
                	    // write local config
                	    //
                	    out.write(76);
                	    out.write(group);
                	    out.write(g);
                	    out.write(b);
                	    out.write(0);
                	    out.writeShort(buffer.length);
                	    out.write(buffer, 0, buffer.length);

                	    total_modules++;
                	}
                }
                
                // The high-speed records count as a single record toward the total, however many
                // were written.
                if ( module instanceof AdcHsConfigInterfaceModule )
                {
                	AdcHsConfigInterfaceModule hs_module = (AdcHsConfigInterfaceModule) module;
                	
                	if ( writeHsModules(out, hs_module, locations) > 0 )
                		total_modules++;
                }

            }
        }

        return total_modules;
    }
    
    /**
     * For each of hsi, hso and amc that has a location, writes up to three records. The input and
     * output records carry a marker, group, base, slot and raw data, with no zero byte and no
     * length field. The module config record uses the same layout as in writeChassis. Returns the
     * number of records written.
     */
    private int writeHsModules(
    	     DataOutputStream                    out,
    		 AdcHsConfigInterfaceModule          module,
    		 Map<FunctionalModule.ModuleFunction, ModuleLocation> locations
    		) throws IOException
    {
    	int total_written = 0;
    	
        byte[] buffer;
		
		List<FunctionalModule.ModuleFunction> hs_functions = 
				List.of(FunctionalModule.ModuleFunction.hsi, FunctionalModule.ModuleFunction.hso,
						FunctionalModule.ModuleFunction.amc);
		
		for ( FunctionalModule.ModuleFunction hs_function : hs_functions )
		{
			ModuleLocation location = locations.get(hs_function);
			
			if ( location == null )
				continue;
			
			//
			// write HS input cfg for the high speed module
			//
    		
    	    CommData data  = module.getHsInputConfigData(hs_function);
    	    
    	    // These locals come from the location itself and shadow the fields of the same name,
    	    // so the error-location fields are not updated here.
    	    int group      = location.getGroup();
    	    int chassis    = location.getBase();
    	    int slot       = location.getSlot();
    	    
    	    if ( data != null &&
    	    	 (buffer = data.getBytes()).length > 0
        	   )
    	    {
        	    out.write(73);
        	    out.write(group);
        	    out.write(chassis);
        	    out.write(slot);
        	    out.write(buffer, 0, buffer.length);

        	    ++total_written;
        	}


        	//
        	// write HSO cfg for the high speed module
        	//    
        	data = module.getHsOutputConfigData(hs_function);
        
        	if ( data  != null &&
        	     (buffer = data.getBytes()).length > 0
           	   )
        	{
        	    out.write(79);
        	    out.write(group);
        	    out.write(chassis);
        	    out.write(slot);
        	    out.write(buffer, 0, buffer.length);

        	    ++total_written;
        	}
        
        	//
        	// write module cfg for the high speed module
        	//
        	data = module.getConfigData(hs_function);
        
        	if ( data  != null &&
        	     (buffer = data.getBytes()).length > 0
           	   )
        	{
        	    out.write(77);
        	    out.write(group);
        	    out.write(chassis);
        	    out.write(slot);
        	    out.write(0);
        	    out.writeShort(buffer.length);
        	    out.write(buffer, 0, buffer.length);

        	    ++total_written;
        	}
		}

		return total_written;
    }
    

    /**
     * Only native drives are written, ordered by node number through a TreeSet. The comparator
     * looks only at node numbers, so of two drives with the same node number only the first one
     * added is kept.
     */
    private int writeEdrives(DataOutputStream out) throws IOException
    {
        Vector<AdcGsDriveModule> drives = plc.getEdrives();

        if (drives == null || drives.isEmpty() == true)
        {
            return 0;
        }

        //
        // sort native drives by node number
        //
        TreeSet<AdcGsDriveModule> sorted_drives = new TreeSet<>(
        		new Comparator()
        		{
        				@Override
        				public int compare(Object m1, Object m2)
        				{
        					return compareNodes((AdcGsDriveModule) m1,
        							      (AdcGsDriveModule) m2)
        						;
        				}

						public int compareNodes(AdcGsDriveModule m1, AdcGsDriveModule m2)
						{
        					return m1.getNodeNumber() - 
        								 m2.getNodeNumber()
        							;
						}
        		}
        	);

        for (AdcGsDriveModule drive : drives)
        {
        	if ( drive.isNative() )
        		sorted_drives.add(drive);
        }
        
        int total = 0;

        for (AdcGsDriveModule drive : sorted_drives)
        {
        	// Drive types 4, 5 and 6 are left out. Every other drive writes a marker, one
        	// node-number byte and its config bytes, with no length field.
        	if ( drive.getDriveType() != 4 &&
    			 drive.getDriveType() != 5 &&
    			 drive.getDriveType() != 6
    		   )
    	    {
                out.write(69);
                out.write(drive.getNodeNumber());
                out.write(drive.getConfigData().getBytes());

                total++;
    	    }
        }

        return total;
    }


    /**
     * A single 0 byte closes the record stream. generate writes it only after at least one record.
     */
    private void writeEnd(DataOutputStream out) throws IOException
    {
        // end marker
        out.write(0);
    }


}
