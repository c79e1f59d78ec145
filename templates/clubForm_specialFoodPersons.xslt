<?xml version="1.0" encoding="UTF-8"?>
<?name Specialkost per person?>
<?description Personerna med specialkost och allergier?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Specialkost per person</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/IndividualSpecialFoods/IndividualSpecialFood"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name personName mealAlternativeName allergy'"/>
			<xsl:with-param name="widths" select="'3 3 3 3 4'"/>
			<xsl:with-param name="heads">Klubb|Lag|Namn|Alternativ|Allergi</xsl:with-param>
		</xsl:call-template>
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/SpecialFoodPersons/SpecialFoodPerson"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name personName altName allergy'"/>
			<xsl:with-param name="widths" select="'3 3 3 3 4'"/>
			<xsl:with-param name="heads">Klubb|Lag|Namn|Alternativ|Allergi</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
