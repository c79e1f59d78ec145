/*
 * Edits the ranked titles of each referee review settings entry as child templates. build creates
 * one template per stored title, linked to its parent settings template, and records which parents
 * had titles. The whole-model manifest groups the current titles by parent, sorts each group by
 * rank and replaces the parent's titles in one call. Parents that had titles but now have none get
 * an empty list. The per-template manifest is empty, so all writing happens in that grouped pass,
 * which runs at most once per model instance.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.referee.iface.RefereeReview;
import modules.referee.iface.RefereeReviewSettings;
import modules.referee.impl.RefereeReviewSettingsImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class RefereeReviewSettingsTitleModel extends ObjectTemplateModel<RefereeReviewSettingsTitleModel.RefereeReviewSettingsTitleTemplate>
{
	public static class RefereeReviewSettingsTitleTemplate extends ObjectTemplate
	{
		@ParentTemplate
		public RefereeReviewSettingsModel.RefereeReviewSettingsTemplate settings;

		@OrderableRank
		public int rank;
		public String title = "";

		public RefereeReviewSettingsTitleTemplate(RefereeReviewSettings settings, RefereeReview.RefereeReviewTitle title, SuperModel supermodel)
		{
			// The parent is found among the settings model's current templates, so those must
			// already exist; if none matches, settings is null.
			this.settings = supermodel.model(RefereeReviewSettingsModel.class).getTemplate(settings);
			this.title = title.title;
			this.rank = title.rank;
		}

		public RefereeReviewSettingsTitleTemplate()
		{
		}

		@Override
		public String toString()
		{
			return title;
		}

		public RefereeReview.RefereeReviewTitle convertToTitle()
		{
			// Keeps the template's rank with the title text.
			return new RefereeReview.RefereeReviewTitle(title, rank);
		}

	}

	public RefereeReviewSettingsTitleModel(SuperModel supermodel)
	{
		super(supermodel, RefereeReviewSettingsTitleTemplate.class, new RefereeReviewSettingsTitleTemplate[] {});
	}

	@Override
	public void build(SuperModel supermodel)
	{
		List<RefereeReviewSettings> settings = RefereeReviewSettingsImpl.getSettings(supermodel.getEdition());
		// Created on the first build and kept afterwards, so parents found by earlier builds stay
		// recorded.
		if (builtParents == null)
			builtParents = new HashSet<>();
		for (RefereeReviewSettings setting : settings)
		{

			List<RefereeReview.RefereeReviewTitle> titles = setting.getTitles();
			for (RefereeReview.RefereeReviewTitle title : titles)
			{
				RefereeReviewSettingsTitleTemplate template = new RefereeReviewSettingsTitleTemplate(setting, title, supermodel);
				add(template);
				// Only titles with a resolved parent record it, so settings that had no titles
				// never enter this set.
				if (template.settings != null)
					builtParents.add(template.settings);
			}
		}
	}

	@Override
	public void register(SuperModel supermodel)
	{
	}

	// Titles are written per parent settings only once
	boolean manifest = false;

	// Parents that had stored titles when the model was built
	private Set<RefereeReviewSettingsModel.RefereeReviewSettingsTemplate> builtParents;

	@Override
	public void manifest(ProgressListener pl)
	{
		// Preparation runs on every call, even after the titles have been written.
		prepareManifestation(pl);

		if (!manifest)
		{
			List<RefereeReviewSettingsTitleTemplate> changed = getCurrent(true);

			// Groups the titles by their parent; for example, titles T1 (rank 2) and T2 (rank 1)
			// of settings P become P mapped to {T1, T2}.
			Map<RefereeReviewSettingsModel.RefereeReviewSettingsTemplate, Set<RefereeReviewSettingsTitleTemplate>> map = Util.map(changed, new Util.Mapper<RefereeReviewSettingsModel.RefereeReviewSettingsTemplate, RefereeReviewSettingsTitleTemplate>()
			{
				@Override
				public RefereeReviewSettingsModel.RefereeReviewSettingsTemplate map(RefereeReviewSettingsTitleTemplate thing)
				{
					return thing.settings;
				}
			});

			for (RefereeReviewSettingsModel.RefereeReviewSettingsTemplate parent : map.keySet())
			{
				List<RefereeReviewSettingsTitleTemplate> children = new ArrayList<>(map.get(parent));
				Collections.sort(children, new Comparator<RefereeReviewSettingsTitleTemplate>()
				{

					@Override
					public int compare(RefereeReviewSettingsTitleTemplate arg0, RefereeReviewSettingsTitleTemplate arg1)
					{
						// Orders by ascending rank, so for P, T2 (rank 1) sorts before T1 (rank
						// 2).
						return arg0.rank - arg1.rank;
					}
				});

				// One setTitles call per parent replaces its stored titles with the sorted list,
				// so P is written as [T2, T1].
				parent.settings.setTitles(Util.convertList(children, new Util.Converter<RefereeReviewSettingsTitleTemplate, RefereeReview.RefereeReviewTitle>()
				{
					@Override
					public RefereeReview.RefereeReviewTitle convert(RefereeReviewSettingsTitleTemplate s)
					{
						return s.convertToTitle();
					}
				}));
			}

			// Parents whose titles were all removed get an empty list.
			if (builtParents != null)
			{
				// A parent recorded in build but missing from the map has had every title removed;
				// without this step its stored titles would remain.
				for (RefereeReviewSettingsModel.RefereeReviewSettingsTemplate parent : builtParents)
				{
					if (!map.containsKey(parent))
						parent.settings.setTitles(new ArrayList<RefereeReview.RefereeReviewTitle>());
				}
			}

			// Set once the titles have been written, so later calls skip the write.
			manifest = true;

		}
	}

	/**
	 * Empty because titles are written per parent by the whole-model manifest, not one at a time.
	 */
	@Override
	protected void manifest(RefereeReviewSettingsTitleTemplate template, RefereeReviewSettingsTitleTemplate original, ObjectProgressListener pl)
	{
	}

}
