/*
 * Validates trainer templates: reports whether checking is available, lists problems for a
 * template in legacy or current form, and judges bag item ids; NONE accepts everything and reports
 * no problems.
 */
package net.galvalor.brecher_trainers.trainer;

import java.util.List;

interface TemplateCheck {
    public static final TemplateCheck NONE = new TemplateCheck(){

        @Override
        public boolean available() {
            return true;
        }

        @Override
        public List<String> problems(TrainerTemplate template, boolean legacy) {
            return List.of();
        }

        @Override
        public boolean usableBagItem(String itemId) {
            return true;
        }
    };

    public boolean available();

    public List<String> problems(TrainerTemplate template, boolean legacy);

    public boolean usableBagItem(String itemId);
}
