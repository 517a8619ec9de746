/*
 * Lists the problem packs offered by billing in a RecyclerView, with an optional sample row at the
 * top that offers the bundle. refreshPacks fetches the packs and sorts them with daily packs last.
 * It hands them to PackAdapter together with the shouldShowUpsell flag, and runs on every resume
 * and on every InventoryChangedEvent. The adapter and the empty view are looked up in
 * onViewCreated and used by refreshPacks, so that method needs the view to exist. A row click goes
 * to onListItemClick, which opens the product screen and logs it, while each buy button posts a
 * NamedEvent carrying a key on the app bus.
 */
package net.zalneza.problemappslib.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.main.AppBase;
import app.main.CrashReporter;
import app.gdpr.EventLogger;
import events.InventoryChangedEvent;
import events.NamedEvent;
import app.ui.BaseFragment;
import app.ads.AppHolder;
import app.ads.Product;
import net.zalneza.problemappslib.R;

import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class StoreFragment extends BaseFragment {

	/**
	 * Keys starting with this prefix mark daily packs, which the comparator in refreshPacks puts
	 * after every other pack.
	 */
	private static final String DAILY_PACK_PREFIX = "pack_daily_";
	/**
	 * Remote setting holding a color string for the sample row's discount text; an empty value
	 * keeps the color resource.
	 */
	private static final String REMOTE_VALUE_SAMPLE_PACK_DISCOUNT_TEXT_COLOR = "store_aap_discount_text_color";
	/**
	 * Remote boolean choosing the accent button over the plain one on the sample row.
	 */
	private static final String REMOTE_VALUE_AAP_BUTTON_COLOR_IS_ACCENT = "store_aap_button_color_is_accent";
	/**
	 * Remote boolean choosing the accent button over the plain one on each pack row.
	 */
	private static final String REMOTE_VALUE_STORE_ITEMS_BUTTON_COLOR_IS_ACCENT = "store_items_button_color_is_accent";

	public final boolean enabled = true;

	/**
	 * Shared factory; create builds a new fragment with no arguments on each call.
	 */
	public static final Factory factory = new Factory();

	/**
	 * Both are assigned in onViewCreated and stay null before it, and refreshPacks dereferences
	 * both.
	 */
	public PackAdapter adapter;
	public View emptyView;

	public static final class Factory {
		public Factory() {}

		public final StoreFragment create() {
			return new StoreFragment();
		}
	}

	@Override
	public boolean isBusEnabled() {
		// Returns the constant field, so the answer is always true.
		return enabled;
	}

	/**
	 * True only when billing is not locked and the ads helper count is under 6. For example,
	 * unlocked with a count of 5 gives true, while a count of 6 gives false. The result becomes
	 * the adapter's sample-row flag on each refresh.
	 */
	public final boolean shouldShowUpsell() {
		return !AppHolder.getInstance().getBilling().isLocked() && AppBase.Companion.getAdsHelper().getCount() < 6;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.store_layout, container, false);
	}

	/**
	 * Delivered on the main thread, which refreshPacks needs because it updates the adapter and
	 * the empty view.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public final void onMessage(final InventoryChangedEvent event) {
		refreshPacks();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made while another screen was in front appear on
		// return.
		refreshPacks();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RecyclerView packList = view.findViewById(R.id.packList);
		emptyView = view.findViewById(android.R.id.empty);

		// Rows report clicks through this wrapper, so every row click ends in onListItemClick.
		adapter = new PackAdapter(requireContext(), new Function1<Product, Unit>() {
			@Override
			public Unit invoke(Product pack) {
				onListItemClick(pack);
				return Unit.INSTANCE;
			}
		});

		packList.setHasFixedSize(true);
		packList.setLayoutManager(new LinearLayoutManager(getActivity()));
		packList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		packList.setAdapter(adapter);

		// Decided once per view creation; refreshPacks does not revisit it.
		view.findViewById(R.id.upsellView).setVisibility(AppHolder.getInstance().isBundleOffered() ? View.VISIBLE : View.GONE);
	}

	public final void onListItemClick(Product pack) {
		// A row clicked before its holder was ever bound passes a null pack, which is ignored
		// here.
		if (pack != null) {
			Intent activityIntent = AppHolder.getInstance().createProductIntent(requireContext(), pack);
			startActivity(activityIntent);
			// Logged after the screen is started, with the pack key attached as the event's extra.
			EventLogger.INSTANCE.logEventWith("show_sample_pack", new PackExtraWriter(pack));
		}
	}

	public final void refreshPacks() {
		// Returns without touching the list when the fragment has no activity.
		if (getActivity() == null) return;

		// The returned list is sorted in place and then handed to the adapter, which keeps that
		// same list object.
		List<Product> packs = AppHolder.getInstance().getBilling().getAvailableProblems();
		// Daily packs are placed after the other packs, the rest is sorted by order
		CollectionsKt.sortWith(packs, new Comparator<Product>() {
			public int compare(Product packA, Product packB) {
				// For example, "pack_daily_2" against a non-daily key returns 1, so the daily pack
				// goes later; the next test is the mirror case. Two daily packs, or two non-daily
				// ones, fall through to getOrder, so daily packs are also ordered by order among
				// themselves.
				if (packA.getKey().startsWith(DAILY_PACK_PREFIX) && !packB.getKey().startsWith(DAILY_PACK_PREFIX)) {
					return 1;
				}
				if (!packA.getKey().startsWith(DAILY_PACK_PREFIX) && packB.getKey().startsWith(DAILY_PACK_PREFIX)) {
					return -1;
				}
				return Intrinsics.compare(packA.getOrder(), packB.getOrder());
			}
		});
		// The upsell flag is recomputed on every refresh, so the sample row can appear or vanish
		// without rebuilding the view.
		adapter.setPacks(packs, shouldShowUpsell());
		// This depends only on the pack list, so with no packs the empty view shows even when the
		// sample row is present.
		emptyView.setVisibility(packs.size() > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Holds the views of one pack row and the pack last bound to it; bindPackItem fills the views
	 * and sets the pack.
	 */
	public static final class PackItemHolder extends RecyclerView.ViewHolder {

		public final View row;
		public final TextView titleView;
		public final TextView descriptionView;
		public final TextView plainButton;
		public final TextView accentButton;
		public final TextView countView;
		public final TextView priceView;
		public final TextView subtitleView;
		public final Function1<Product, Unit> onClick;

		/**
		 * Null until setPack is first called, and replaced on every rebind.
		 */
		public Product pack;

		public PackItemHolder(View itemView, Function1<? super Product, Unit> onClick) {
			super(itemView);

			// The cast only narrows the wildcard type; the function is still invoked with a
			// Product.
			this.onClick = (Function1<Product, Unit>) onClick;
			this.row = itemView.findViewById(R.id.packRow);
			this.plainButton = itemView.findViewById(R.id.plainButton);
			this.accentButton = itemView.findViewById(R.id.accentButton);
			this.titleView = itemView.findViewById(R.id.title);
			this.descriptionView = itemView.findViewById(R.id.description);
			this.countView = itemView.findViewById(R.id.count);
			this.priceView = itemView.findViewById(R.id.price);
			this.subtitleView = itemView.findViewById(R.id.subtitle);

			// The lambda reads the pack field at click time, so a recycled holder reports the pack
			// it is currently bound to, not the one it held when created.
			this.row.setOnClickListener(v -> onClick.invoke(pack));
		}

		public final TextView getDescription() {
			return descriptionView;
		}

		public final TextView getPlainButton() {
			return plainButton;
		}

		public final TextView getAccentButton() {
			return accentButton;
		}

		public final TextView getCountView() {
			return countView;
		}

		public final TextView getPriceView() {
			return priceView;
		}

		public final TextView getSubtitleView() {
			return subtitleView;
		}

		public final TextView getTitleView() {
			return titleView;
		}

		public final void setPack(Product pack) {
			this.pack = pack;
		}

		public final Product getPack() {
			return pack;
		}
	}

	/**
	 * Holds the views of the sample row; its subtitle is the layout's description view and its
	 * price is the samplePrice view.
	 */
	public static final class SamplePackHolder extends RecyclerView.ViewHolder {

		public final TextView titleView;
		public final TextView subtitleView;
		public final TextView priceView;
		public final TextView plainButton;
		public final TextView accentButton;

		public SamplePackHolder(View itemView) {
			super(itemView);

			this.titleView = itemView.findViewById(R.id.title);
			this.subtitleView = itemView.findViewById(R.id.description);
			this.priceView = itemView.findViewById(R.id.samplePrice);
			this.plainButton = itemView.findViewById(R.id.plainButton);
			this.accentButton = itemView.findViewById(R.id.accentButton);
		}

		public final TextView getPrice() {
			return priceView;
		}

		public final TextView getPlainButton() {
			return plainButton;
		}

		public final TextView getAccentButton() {
			return accentButton;
		}

		public final TextView getTitle() {
			return titleView;
		}

		public final TextView getSubtitle() {
			return subtitleView;
		}
	}

	/**
	 * Serves two view types: type 1 is the sample row, which takes position 0 when showSamplePack
	 * is set, and type 0 is a pack row, whose position then shifts down by one.
	 */
	public static final class PackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final LayoutInflater inflater;
		public final Function1<Product, Unit> clickListener;
		/**
		 * Read once from remote settings when the adapter is built, so a later change to that
		 * setting needs a new adapter.
		 */
		public final boolean showDescriptions;
		public final Context context;

		/**
		 * Null until the first setPacks call, which getItemCount reports as no rows.
		 */
		public List<Product> packs;
		public boolean showSamplePack;

		public PackAdapter(Context context, Function1<? super Product, Unit> clickListener) {
			this.context = context;
			this.clickListener = (Function1<Product, Unit>) clickListener;
			this.inflater = LayoutInflater.from(context);

			this.showDescriptions = AppBase.Companion.getRemoteSettings().getBoolean("show_pack_descriptions");
		}

		public final void setPacks(List<Product> packList, boolean currentShowSamplePack) {
			packs = packList;
			showSamplePack = currentShowSamplePack;

			// A full refresh is used because both the list and the presence of the sample row may
			// change at once.
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// For example, 3 packs with the sample row give 4 items and 3 without it; a null list
			// gives 0 even when the flag is set.
			int samplePackCount = showSamplePack ? 1 : 0;
			return packs != null ? packs.size() + samplePackCount : 0;
		}

		@Override
		public int getItemViewType(int position) {
			return showSamplePack && position == 0 ? 1 : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (showSamplePack && position == 0) {
				bindSamplePack((SamplePackHolder) holder);
			} else {
				// For example, with the sample row, position 1 binds packs.get(0); without it,
				// position 1 binds packs.get(1).
				bindPackItem((PackItemHolder) holder, packs.get(position - (showSamplePack ? 1 : 0)));
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Any view type other than 0 gets the sample layout.
			if (viewType == 0) {
				View packItemView = inflater.inflate(R.layout.pack_item_layout, parent, false);
				// Each new holder forwards its row clicks to the adapter's listener.
				return new PackItemHolder(packItemView, new Function1<Product, Unit>() {
					public Unit invoke(Product pack) {
						clickListener.invoke(pack);
						return Unit.INSTANCE;
					}
				});
			} else {
				View samplePackView = inflater.inflate(R.layout.sample_pack_layout, parent, false);
				return new SamplePackHolder(samplePackView);
			}
		}

		public final void bindSamplePack(SamplePackHolder holder) {
			String discountTextColor = AppBase.Companion.getRemoteSettings().getString(REMOTE_VALUE_SAMPLE_PACK_DISCOUNT_TEXT_COLOR);
			// The default color comes from resources; the remote string replaces it only when it
			// is non-empty and parses.
			int discountColor = context.getResources().getColor(R.color.discountColor);
			CrashReporter crashReporter = CrashReporter.INSTANCE;
			try {
				if (discountTextColor.length() > 0) {
					discountColor = Color.parseColor(discountTextColor);
				}
			} catch (Exception e) {
				// An unparsable color string is reported and the resource color is kept.
				crashReporter.reportException(e);
			}

			// The bundle price is looked up under the store title followed by the bundle key; an
			// empty result falls back to the buy label further down.
			CharSequence buyPrice = AppBase.Companion.getAdsHelper().getValue(AppHolder.getInstance().getStoreTitle() + AppHolder.getInstance().getBundleKey());

			holder.getTitle().setText(R.string.specialPackTitle);
			holder.getSubtitle().setText(R.string.saveOnPackSubtitle);
			// The discount format always receives 40 here.
			holder.getPrice().setText(context.getString(R.string.discountFormat, 40));
			holder.getPrice().setTextColor(discountColor);

			boolean accent = AppBase.Companion.getRemoteSettings().getBoolean(REMOTE_VALUE_AAP_BUTTON_COLOR_IS_ACCENT);
			// Exactly one of the two buttons is shown, and only that one gets the text and the
			// click listener.
			TextView textButton = accent ? holder.getAccentButton() : holder.getPlainButton();
			holder.getAccentButton().setVisibility(accent ? View.VISIBLE : View.GONE);
			holder.getPlainButton().setVisibility(accent ? View.GONE : View.VISIBLE);
			textButton.setText(buyPrice.length() > 0 ? buyPrice : context.getString(R.string.buyLabel));
			// The buy button posts the bundle key as a NamedEvent on the app bus.
			textButton.setOnClickListener(v -> AppBase.Companion.getBus().post(new NamedEvent(AppHolder.getInstance().getBundleKey())));
		}

		public final void bindPackItem(PackItemHolder holder, Product pack) {
			// The pack key serves as the SKU for the event posted on a button click; prices are kept
			// under the store SKU, the SKU prefix plus the key.
			String sku = pack.getKey();
			CharSequence buyPrice = AppBase.Companion.getAdsHelper().getValue(AppHolder.getInstance().getStoreTitle() + pack.getKey());
			// For example, a rank label of "B" becomes "(B)".
			String rankLabel = "(" + AppHolder.getInstance().getRankLabel(pack.getOrder(), pack.getRank()) + ")";
			CharSequence description = pack.getDescription(context);
			// Blank when descriptions are turned off remotely or the pack has none; the view is
			// then hidden at the end of this method.
			if (!showDescriptions || description.length() <= 0) description = "";

			boolean accent = AppBase.Companion.getRemoteSettings().getBoolean(REMOTE_VALUE_STORE_ITEMS_BUTTON_COLOR_IS_ACCENT);
			TextView textButton = accent ? holder.getAccentButton() : holder.getPlainButton();
			holder.getAccentButton().setVisibility(accent ? View.VISIBLE : View.GONE);
			holder.getPlainButton().setVisibility(accent ? View.GONE : View.VISIBLE);

			// Set during binding, so the row's click listener sees this pack.
			holder.setPack(pack);
			// Replaces the listener from any earlier binding, so a recycled button posts the key
			// of its current pack.
			textButton.setOnClickListener(v -> AppBase.Companion.getBus().post(new NamedEvent(sku)));

			holder.getTitleView().setText(pack.getTitle(context));
			holder.getDescription().setText(description);
			textButton.setText(buyPrice.length() > 0 ? buyPrice : context.getString(R.string.buyLabel));
			holder.getCountView().setText(context.getString(R.string.countFormat, pack.getTotalPrice()));
			holder.getPriceView().setText(context.getString(R.string.priceFormat, AppHolder.getInstance().formatEloLevel(pack.getOrder(), pack.getRank())));
			holder.getSubtitleView().setText(rankLabel);

			// One AppHolder flag controls both the price line and the rank subtitle.
			boolean showPrice = AppHolder.getInstance().isRankLineShown();
			holder.getPriceView().setVisibility(showPrice ? View.VISIBLE : View.GONE);
			holder.getSubtitleView().setVisibility(showPrice ? View.VISIBLE : View.GONE);
			// Hidden whenever the description was blanked above, so no empty gap is left in the
			// row.
			holder.getDescription().setVisibility(description.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}
}
