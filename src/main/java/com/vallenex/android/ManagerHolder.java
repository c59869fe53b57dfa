/*
 * Takes a snapshot of the managers an ItvSession exposes, together with the login data, in public
 * final fields. resync copies state from a newer holder into these same instances. The core
 * managers must be present, and the constructor asserts this. Content services such as EPG,
 * recordings, recommendations and VOD may be absent, but their presence must not change between
 * the two holders.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.Assert;

public class ManagerHolder {
	public final VodCategoriesManager vodCategories;
	public final EpgDataManager epg;
	public final RecordingsDataManager_v3 recordings_v3;
	public final MXRecommendationManager recommendations;
	public final SearchDataManager search;
	public final SessionDataManager sessionData;
	public final ParentalControlManager parental;
	public final ImageCacher imageCacher;
	public final EasController easController;
	public final ConfigurationManager configManager;
	public final PRMManager prmManager;
	public final ItvSession.LoginData loginData;
	public final ItvEdgeManager edge;
	public final UsersDataManager users;
	public final VodStorefrontManager vodStorefrontManager;
	public final Ppv ppvController;

	/**
	 * epg, recommendations, recordings_v3, vodCategories and vodStorefrontManager are not asserted
	 * and may be null. resync deals with that case.
	 */
	public ManagerHolder(ItvSession session, ItvSession.LoginData loginData)
	{
		this.loginData = loginData;

		vodCategories = session.getVodCategoriesManager();
		epg = session.getEpg();
		recommendations = session.getMxRecommendations();
		recordings_v3 = session.getRecordings_v3();
		search = session.getSearchManager();
		sessionData = session.getSessionData();
		edge = session.getEdgeManager();
		parental = session.getParental();
		vodStorefrontManager = session.getVodStorefrontManager();

		imageCacher = session.getImageManager();
		prmManager = session.getPRM();
		users = session.getUsers();
		configManager = session.getConfigurationsManager();
		easController = session.getEasController();
		ppvController = session.getPpvController();

		Assert.assertNotNull("search is null", search);
		Assert.assertNotNull("loginData is null", loginData);
		Assert.assertNotNull("sessionData is null", sessionData);
		Assert.assertNotNull("edge is null", edge);
		Assert.assertNotNull("parental is null", parental);
		Assert.assertNotNull("imageCacher is null", imageCacher);
		Assert.assertNotNull("prmManager is null", prmManager);
		Assert.assertNotNull("users is null", users);
		Assert.assertNotNull("configManager is null", configManager);
		Assert.assertNotNull("easController is null", easController);
		Assert.assertNotNull("ppvController is null", ppvController);
	}

	/**
	 * Core managers are resynced first, so they are already updated if a later service check
	 * throws. search, imageCacher, easController and loginData are left as they are.
	 */
	void resync(ManagerHolder holder) throws ServicePackage.ChangeException, ConfigurationManager.NavigationChangeException
	{
		this.edge.resync(holder.edge);
		this.users.resync(holder.users);
		this.sessionData.resync(holder.sessionData);
		this.configManager.resync(holder.configManager);
		this.parental.resync(holder.parental);
		// prmManager receives the whole new holder rather than a single manager.
		this.prmManager.resync(holder);
		this.ppvController.resync(holder.ppvController);

		// Each optional service is resynced only when both holders have it. A service present on
		// one side only aborts the remaining steps with ChangeException.
		if (assertServiceAvailable(epg, holder.epg))
			epg.resync(holder.epg);
		if (assertServiceAvailable(recommendations, holder.recommendations))
			recommendations.resync(holder.recommendations);
		if (assertServiceAvailable(recordings_v3, holder.recordings_v3))
			recordings_v3.resync(holder.recordings_v3);
		if (assertServiceAvailable(vodCategories, holder.vodCategories))
			vodCategories.resync(holder.vodCategories);
		if (assertServiceAvailable(vodStorefrontManager, holder.vodStorefrontManager))
			vodStorefrontManager.resync(holder.vodStorefrontManager);
	}

	/**
	 * Returns true when both managers exist and false when neither does. If exactly one exists it
	 * throws, naming that manager's class, for example when the old holder had an EPG and the new
	 * one does not.
	 */
	private static boolean assertServiceAvailable(Object oldMgr, Object newMgr) throws ServicePackage.ChangeException
	{
		if (oldMgr != null && newMgr != null)
			return true;
		if (oldMgr != null || newMgr != null)
		{
			Object child = oldMgr != null ? oldMgr : newMgr;
			throw new ServicePackage.ChangeException("Service '" + child.getClass().getSimpleName() + "' is changed");
		}
		return false;
	}
}
