package ru.dallanor.gamma.otdr;

/**
 * One item of SpinnerCheckAdapter: a title and its check state.
 */
public class SpinnerCheckItem {
	private String title;
	private boolean selected;
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
