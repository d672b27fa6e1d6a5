package DbMAP.satellites.ext;

import DbMAP.satellites.sitapplet_command;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.event.MouseEvent;

/**
 * @objgraph sitapplet_info.mg [print=2] [scale=60]
 * @opt head [scale=60]
 */
/**
 * Info applet.
 */
public class sitapplet_info extends sitapplet_base
{
	/**
	 * If true, do infoing operation
	 * @objgraph usebrief [print=1] [scale=60]
	 */
	private boolean pickEntity;

	/**
	 * Makes next click select some entity
	 */
	public void setPickEntity()
	{
		// If this call notifies sitevent_MouseOperationChanged, the flag has to be set after it,
		// or it would be cleared at once.
		getMainApplet().SetMouseOperation(sitapplet_main.MO_PICKENTITY, sitapplet_main.MOAF_NONE);
		pickEntity = true;
	}

	/**
	 * Processes parent mouse events
	 * @param parent parent map applet
	 * @param operation mouse operation
	 * @param constraint orientation mouse constraint
	 */
	public void sitevent_MouseOperationChanged(sitapplet_main parent, int operation, int constraint)
	{
		// Any mouse operation change cancels a pending pick.
		pickEntity = false;
	}

	/**
	 * Called when info called
	 * @param parent parent map applet
	 * @param layer layer object
	 * @param entity entity identifier
	 */
	public void sitevent_Info(sitapplet_main parent, sitDisplist layer, String entity)
	{
		sitapplet_command.doInfo(this, parent, layer, entity);
	}

	/**
	 * Called when an entity was selected
	 * @param parent parent map applet
	 * @param event mouse event
	 * @param entity entity identifier
	 */
	public void sitevent_PickedEntity(sitapplet_main parent, MouseEvent event, String entity)
	{
		// The flag is not cleared after a pick, so each later pick shows info until the operation
		// changes.
		if(!pickEntity)
			return;

		sitDisplist selLayer = null;
		// find 1st selected layer
		for(int i = 0; i < parent.NumOfSdoLayers; i++)
		{
			if(parent.SDOLayer[i].Current)
			{
				selLayer = parent.SDOLayer[i];
				break;
			}
		}

		if(selLayer == null)
		{
			System.out.println("sitapplet_info: No selected layers!");
			return;
		}
		sitevent_Info(parent, selLayer, entity);
	}
};
