/*
 * Holds chart labels and data sets in step. Each new label adds a zero slot to every data set, and
 * each new data set starts with one zero per existing label. The getters serialise both lists with
 * Gson on every call.
 */
package modules.web;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ChartData {
	
	public static class ChartDataSet {
		public String label;
		public List<Integer> data = new ArrayList<Integer>();
		public String borderColor;
		public int borderWith = 1;
		public void setData(int data){
			// Replaces the last slot, which holds the value for the newest label. With three
			// labels, it sets index 2.
			this.data.set(this.data.size()-1, data);
		}
	}
	
	private List<String> labels = new ArrayList<>();
	private List<ChartDataSet> dataSets = new ArrayList<>();
	
	public String getLabels() {
		return new Gson().toJson(labels);
	}

	public String getDataSets(){
		return new Gson().toJson(dataSets);
	}
	
	public void ensureLabel(String label) {
		if(!labels.contains(label)) {
			for(ChartDataSet ds : dataSets)
				ds.data.add(0);
			labels.add(label);
		}
	}
	public ChartDataSet addDataSet(String label, String color){
		ChartDataSet dataSet = new ChartDataSet();
		dataSet.label = label;
		dataSet.borderColor = color;
		for(String l : labels)
			dataSet.data.add(0);
		dataSets.add(dataSet);
		return dataSet;
	}
}
