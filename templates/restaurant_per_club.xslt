<?xml version="1.0" encoding="UTF-8"?>
<?name Matsal per klubb?>
<?description Klubbarnas måltider med tid och antal?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Måltider per klubb</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="Restaurant/Meals/Meal/Stays/Stay/Clubs/Club"/>
			<xsl:with-param name="sort" select="'name'"/>
			<xsl:with-param name="cols" select="'name ^Restaurant/name ^Meal/name ^Stay/dinnerTime teamCount teamPersons'"/>
			<xsl:with-param name="widths" select="'4 3 3 1 1 1'"/>
			<xsl:with-param name="heads">Klubb|Matsal|Måltid|Tid|Lag|Personer</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
